/*
 * Holds calculator keypad input as an immutable value: press maps each key to a new
 * CalcExpression, evaluate computes the current result, and Equals replaces everything with the
 * rounded result. Every edit keeps operands one longer than operators, and only the last operand
 * is edited. Earlier operands are never blank, because an operator typed on a blank operand
 * replaces the previous operator instead of adding one.
 */
package app.moneta.feature.currency.calculator

import app.moneta.core.designsystem.component.CalcKey

/**
 * Неизменяемое состояние ввода калькулятора: операнды и операции между ними;
 * набирается последний операнд.
 * Операнд — строка цифр с необязательным знаком «−» и запятой; пустой или лишь «−» —
 * ещё не набран.
 */
data class CalcExpression(
    val operands: List<String> = listOf(""),
    val operators: List<CalcOperator> = emptyList(),
) {
    val hasOperator: Boolean get() = operators.isNotEmpty()

    fun press(key: CalcKey): CalcExpression = when (key) {
        is CalcKey.Digit -> appendDigits(key.value.toString())
        // Triple zero is ignored on a blank or "0" operand, so leading zeros such as "000" cannot
        // appear.
        CalcKey.TripleZero ->
            if (isBlankOrZero(operands.last())) this else appendDigits("000")
        CalcKey.Comma -> comma()
        CalcKey.Plus -> operator(CalcOperator.Plus)
        CalcKey.Minus -> operator(CalcOperator.Minus)
        CalcKey.Times -> operator(CalcOperator.Times)
        CalcKey.Divide -> operator(CalcOperator.Divide)
        CalcKey.Backspace -> backspace()
        CalcKey.Clear -> CalcExpression()
        CalcKey.Equals -> collapsed()
    }

    /** Считает «слева направо, ×÷ раньше +−». Пустой трейлинг-операнд игнорируется. */
    fun evaluate(): CalcResult {
        // Only the trailing operand can be blank, so dropping it from the count makes the !! below
        // hold; a lone blank operand gives Empty.
        val operands = operands.map { parse(it) }
        val operandCount = if (operands.last() == null) operands.size - 1 else operands.size
        if (operandCount == 0) return CalcResult.Empty

        // Первый проход — ×÷ сворачиваются в последнее слагаемое, +− откладываются.
        val additive = mutableListOf(operands[0]!!)
        val additiveOps = mutableListOf<CalcOperator>()
        // Example: 2 + 3 × 4 − 6 ÷ 2 folds into the terms [2, 12, 3] with [+, −], and the second
        // loop then computes 2 + 12 − 3 = 11.
        for (i in 1 until operandCount) {
            val operand = operands[i]!!
            when (operators[i - 1]) {
                CalcOperator.Times -> additive[additive.lastIndex] = additive.last() * operand
                CalcOperator.Divide -> {
                    // Division by zero stops evaluation at once, even if later operands would
                    // follow.
                    if (operand.isZero()) return CalcResult.DivisionByZero
                    additive[additive.lastIndex] = additive.last() / operand
                }
                CalcOperator.Plus, CalcOperator.Minus -> {
                    additive += operand
                    additiveOps += operators[i - 1]
                }
            }
        }
        var value = additive[0]
        additiveOps.forEachIndexed { i, operator ->
            value = if (operator == CalcOperator.Plus) value + additive[i + 1]
            else value - additive[i + 1]
        }
        return CalcResult.Value(value)
    }

    /** «=»: результат становится единственным операндом; пусто или деление на ноль — сброс. */
    private fun collapsed(): CalcExpression {
        val result = evaluate()
        if (result == CalcResult.Empty || result == CalcResult.DivisionByZero) {
            return CalcExpression()
        }
        // The result is rounded to two decimals and trailing fraction zeros are trimmed, so −7.50
        // becomes "−7,5" and 0.05 becomes "0,05"; the result then becomes an editable operand
        // again.
        val scaled = (result as CalcResult.Value).value.roundTo(2)
        val digits = scaled.abs().toString().padStart(3, '0')
        val fraction = digits.takeLast(2).trimEnd('0')
        val operand = digits.dropLast(2) + if (fraction.isEmpty()) "" else ",$fraction"
        return CalcExpression(listOf(if (scaled.isNegative) "\u2212$operand" else operand))
    }

    private fun withLast(operand: String) = copy(operands = operands.dropLast(1) + operand)

    private fun appendDigits(digits: String): CalcExpression {
        var operand = operands.last()
        for (digit in digits) {
            val body = operand.removePrefix("\u2212")
            val comma = body.indexOf(',')
            operand = when {
                // Typing after a single zero replaces it, so "0" becomes "7" and "−0" becomes
                // "−7".
                body == "0" -> operand.dropLast(1) + digit // ведущий ноль строки ввода убирается при вводе
                // The integer part is capped at MAX_INT_DIGITS and the fraction at
                // MAX_FRACTION_DIGITS, so "12,34" ignores another digit.
                if (comma < 0) body.length < MAX_INT_DIGITS else body.length - comma - 1 < MAX_FRACTION_DIGITS -> operand + digit
                else -> operand // лимит знаков — цифра отбрасывается
            }
        }
        return withLast(operand)
    }

    private fun comma(): CalcExpression {
        val operand = operands.last()
        if (operand.contains(',')) return this
        // A comma on a blank operand starts "0," or "−0,", keeping any typed sign.
        return if (isBlank(operand)) withLast((if (operand == "\u2212") "\u2212" else "") + "0,")
        else withLast("$operand,")
    }

    /**
     * A trailing comma is stripped ("5," becomes "5") before a new empty operand is opened.
     */
    private fun operator(operator: CalcOperator): CalcExpression {
        val operand = operands.last()
        return when {
            // Операция без набранного числа начинает выражение с нуля.
            isBlank(operand) && operators.isEmpty() -> CalcExpression(listOf("0", ""), listOf(operator))
            // Операнд после операции ещё не набран — операция заменяется.
            isBlank(operand) -> copy(operators = operators.dropLast(1) + operator)
            else -> CalcExpression(operands.dropLast(1) + operand.removeSuffix(",") + "", operators + operator)
        }
    }

    /**
     * Deletes one character, or, when the last operand is empty, merges back to the previous
     * operand and removes its operator.
     */
    private fun backspace(): CalcExpression {
        val operand = operands.last()
        return when {
            operand.isNotEmpty() -> withLast(operand.dropLast(1))
            // Последний операнд пуст — стираем его вместе с операцией.
            operators.isNotEmpty() -> CalcExpression(operands.dropLast(2) + operands[operands.size - 2], operators.dropLast(1))
            else -> this
        }
    }

    // Одиночный «−» — ещё не набранное число.
    private fun isBlank(operand: String) = operand.isEmpty() || operand == "\u2212"

    private fun isBlankOrZero(operand: String) = isBlank(operand) || operand == "0"
}
