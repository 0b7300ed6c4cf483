package app.moneta.feature.operations.entry.logic

import app.moneta.core.designsystem.component.KeypadKey
import app.moneta.core.designsystem.format.groupThousands

/**
 * Немутабельное выражение, которое строит пользователь нажатиями в сумматоре клавиатуры.
 *
 * Вместо минорной единицы хранится строка операнда, разделитель дробной части — запятая `,`;
 * [apply] принимает значения [app.moneta.core.designsystem.component.KeypadKey]; [evaluate] парсит
 * операнды в минорные единицы и суммирует [Long] с проверкой переполнения.
 *
 * @property operands набранные операнды через запятую, например `["450"]` или `["12,50"]`; последний
 *   может быть пустым; `operands.size == operators.size + 1`.
 * @property operators операторы между операндами.
 */
data class AmountExpression(
    val operands: List<String> = listOf(""),
    val operators: List<AmountOperator> = emptyList(),
) {
    private val last: String get() = operands.last()

    /** Строка сумматора для вывода, операторы обёрнуты пробелом: «12,50 − 3,00». */
    val display: String
        get() = if (operands.all { it.isEmpty() }) {
            "0"
        } else {
            buildString {
                operands.forEachIndexed { index, operand ->
                    if (index > 0) append(' ').append(operators[index - 1].symbol).append(' ')
                    append(formatOperand(operand))
                }
            }.trimEnd()
        }

    /** Сброс выражения к исходному пустому состоянию. */
    fun cleared(): AmountExpression = AmountExpression()

    /**
     * Возвращает копию, в которой дробная часть каждого операнда обрезана до [minorDigits] разрядов;
     * при [minorDigits] ≤ 0 отбрасывается и запятая.
     */
    fun truncated(minorDigits: Int): AmountExpression {
        val truncated = operands.map { operand ->
            val separator = operand.indexOf(',')
            when {
                separator < 0 -> operand
                minorDigits <= 0 -> operand.substring(0, separator)
                else -> operand.substring(0, separator + 1) +
                    operand.substring(separator + 1).take(minorDigits)
            }
        }
        return copy(operands = truncated)
    }

    /**
     * Применяет нажатие клавиши сумматора и возвращает новое выражение.
     *
     * @param minorDigits максимум цифр после запятой — минорные единицы выбранной валюты.
     */
    fun apply(key: KeypadKey, minorDigits: Int): AmountExpression = when (key) {
        is KeypadKey.Digit -> appendDigit(key.value, minorDigits)
        // A leading zero run is ignored. Otherwise three single digits are appended, so the
        // fraction limit can stop it partway: "12,5" with 2 digits becomes "12,50".
        KeypadKey.TripleZero ->
            if (last == "" || last == "0") this
            else appendDigit(0, minorDigits).appendDigit(0, minorDigits).appendDigit(0, minorDigits)
        KeypadKey.Comma -> appendComma(minorDigits)
        KeypadKey.Plus -> appendOperator(AmountOperator.Plus)
        KeypadKey.Minus -> appendOperator(AmountOperator.Minus)
        KeypadKey.Backspace -> backspace()
    }

    /**
     * Парсит каждый операнд в минорные единицы без float и складывает слева направо с проверкой
     * переполнения: любой промежуточный итог, вышедший за пределы [Long], возвращает
     * [AmountResult.TooLarge].
     */
    fun evaluate(minorDigits: Int): AmountResult {
        var total: Long? = null
        operands.forEachIndexed { index, raw ->
            if (raw.isEmpty()) return@forEachIndexed
            val value = parseOperand(raw, minorDigits)
            val prev = total
            total = if (prev == null) {
                value
            } else if (operators[index - 1] == AmountOperator.Plus) {
                prev.addOrNull(value) ?: return AmountResult.TooLarge
            } else {
                // Subtraction is the addition of the negated operand, so one overflow check covers
                // both operators.
                prev.addOrNull(-value) ?: return AmountResult.TooLarge
            }
        }
        val result = total ?: return AmountResult.Empty
        // A zero or negative total, e.g. "5 − 5", is reported as NotPositive, not as a value.
        return if (result > 0) AmountResult.Value(result) else AmountResult.NotPositive
    }

    private fun withLast(operand: String): AmountExpression =
        copy(operands = operands.dropLast(1) + operand)

    private fun appendDigit(digit: Int, minorDigits: Int): AmountExpression {
        val operand = last
        val comma = operand.indexOf(',')
        return if (comma >= 0) {
            // Once the fraction holds minorDigits digits, further digits are ignored.
            if (operand.length - comma - 1 >= minorDigits) this else withLast(operand + digit)
        } else if (operand == "0") {
            withLast(digit.toString()) // одиночный нуль не прорастает в «01»
        } else if (operand.length >= MAX_INT_DIGITS) {
            this
        } else {
            withLast(operand + digit)
        }
    }

    private fun appendComma(minorDigits: Int): AmountExpression {
        // Currencies without minor units never get a comma, and a second comma in one operand is
        // ignored.
        if (minorDigits <= 0 || last.contains(',')) return this
        // A comma typed into an empty operand becomes "0,", so the integer part is never empty.
        return if (last.isEmpty()) withLast("0,") else withLast("$last,")
    }

    private fun appendOperator(operator: AmountOperator): AmountExpression {
        // An expression cannot start with an operator.
        if (last.isEmpty() && operators.isEmpty()) return this
        // A second operator replaces the pending one, which keeps operands.size == operators.size
        // + 1 and leaves only the last operand possibly empty.
        return if (last.isEmpty()) copy(operators = operators.dropLast(1) + operator)
        else copy(operands = operands + "", operators = operators + operator)
    }

    private fun backspace(): AmountExpression = when {
        last.isNotEmpty() -> withLast(last.dropLast(1))
        // Backspace on an empty last operand removes it together with its operator: "12 + "
        // becomes "12".
        operators.isNotEmpty() -> copy(
            operands = operands.dropLast(1),
            operators = operators.dropLast(1),
        )
        else -> this
    }

    companion object {
        /** Максимум цифр в целой части операнда. */
        private const val MAX_INT_DIGITS = 12

        /**
         * Раскладывает [amountMinor] по минорным единицам [minorDigits] в редактируемое выражение
         * с одним операндом — тот же формат «целые[,дробь]», что у [appendDigit]/[appendComma]
         * (например: 1250/2 → «12,5»). Нули в конце дробной части по умолчанию отбрасываются.
         *
         * С `padFraction = true` ненулевая дробная часть сохраняется во всю разрядность валюты
         * (12050/2 → «120,50»); полностью нулевая дробь всё равно отбрасывается (18000/2 → «180»).
         */
        fun ofMinor(amountMinor: Long, minorDigits: Int, padFraction: Boolean = false): AmountExpression {
            // Padding to minorDigits + 1 keeps at least one integer digit: 5 with 2 digits becomes
            // "005", so whole is "0" and fraction is "05".
            val digits = amountMinor.toString().padStart(minorDigits + 1, '0')
            val whole = digits.dropLast(minorDigits)
            val fraction = digits.takeLast(minorDigits)
            val normalizedFraction = if (padFraction) {
                // With padFraction on, only an all-zero fraction is dropped, so no bare comma is
                // left.
                if (fraction.all { it == '0' }) "" else fraction
            } else {
                fraction.trimEnd('0')
            }
            val operand = if (normalizedFraction.isNotEmpty()) "$whole,$normalizedFraction" else whole
            return AmountExpression(listOf(operand))
        }

        /** Целые операнда с разделителями тысяч; запятая и дробная часть сохраняются как набраны. */
        private fun formatOperand(operand: String): String {
            val comma = operand.indexOf(',')
            // Only the integer part is grouped, so the comma and fraction stay exactly as typed.
            if (comma < 0) return groupThousands(operand)
            return groupThousands(operand.substring(0, comma)) + operand.substring(comma)
        }

        /** «12,5» при [minorDigits] = 2 → 1250: дробь обрезается или дополняется нулями до [minorDigits]. */
        private fun parseOperand(operand: String, minorDigits: Int): Long {
            val comma = operand.indexOf(',')
            val whole = if (comma < 0) operand else operand.substring(0, comma)
            val fraction = if (comma < 0) "" else operand.substring(comma + 1)
            // A fraction longer than minorDigits is cut, and a shorter one is padded: "3,456" with
            // 2 digits becomes 345.
            val frac = fraction.take(minorDigits).padEnd(minorDigits, '0')
            // Joining the integer digits with the padded fraction gives minor units directly:
            // "12,5" with 2 digits becomes "12" + "50" = 1250.
            return "$whole$frac".toLong()
        }

        /** Сложение с проверкой переполнения: null, если результат вышел за пределы [Long]. */
        private fun Long.addOrNull(other: Long): Long? {
            val result = this + other
            // Overflow happened only when the result's sign differs from both operands' signs,
            // e.g. Long.MAX_VALUE + 1 wraps to Long.MIN_VALUE, so both xor terms are negative.
            return if ((this xor result) and (other xor result) < 0) null else result
        }
    }
}
