package app.moneta.feature.budget.ui

import app.moneta.core.designsystem.component.KeypadKey
import app.moneta.core.designsystem.format.groupThousands

/**
 * The keypad amount as a small arithmetic expression: digits plus the `+`/`-` operators —
 * `19,54+0,42+100` — with the total evaluated in minor units. `0,42` is "forty-two cents":
 * decimals type against the currency's minor units.
 */
internal data class AmountExpression(
    val text: String = "",
    val minorDigits: Int = 2,
) {
    /** The last operand — what decimals/digit caps apply to. */
    private val operand: String
        get() = text.substringAfterLast('+').substringAfterLast('-')

    /**
     * Folds a key into the expression; returns `this` unchanged when the key is refused (operator
     * with nothing to operate on, decimals past the minor units, a 13th integer digit). An operator
     * typed right after another one replaces it. A leading zero is replaced, not extended: `0` then
     * `7` is `7`, not `07`.
     */
    fun press(key: KeypadKey): AmountExpression =
        when (key) {
            is KeypadKey.Digit -> append(key.value.toString())
            // A triple zero needs a nonzero operand first; otherwise it would type `000` or
            // `0000`.
            KeypadKey.TripleZero -> if (operand.isEmpty() || operand == "0") this else append("000")
            // A comma on an empty operand types `0,`, so every typed operand keeps integer digits.
            // Currencies without minor units refuse it.
            KeypadKey.Comma ->
                if (minorDigits == 0 || operand.contains(',')) this
                else if (operand.isEmpty()) copy(text = text + "0,") else copy(text = text + ",")
            KeypadKey.Plus -> operator('+')
            KeypadKey.Minus -> operator('-')
            KeypadKey.Backspace -> copy(text = text.dropLast(1))
        }

    fun clear(): AmountExpression = copy(text = "")

    /**
     * The folded total in minor units, or null when it's invalid (a dangling operator or a
     * malformed operand).
     */
    fun valueMinor(): Long? {
        if (text.isEmpty()) return null
        var total = 0L
        var sign = 1L
        val buf = StringBuilder()
        fun flush(): Boolean {
            if (buf.isEmpty()) return false
            // Each operand takes the sign of the operator before it, so `19,54-0,42` folds to 1954
            // − 42 = 1912. An empty buffer means a leading or dangling operator, which makes the
            // whole value null.
            total += sign * (parseOperand(buf.toString()) ?: return false)
            buf.clear()
            return true
        }
        for (c in text) {
            when (c) {
                '+', '-' -> {
                    if (!flush()) return null
                    sign = if (c == '+') 1 else -1
                }
                else -> buf.append(c)
            }
        }
        return if (flush()) total else null
    }

    /**
     * The on-screen text: grouped integers around commas, ` + ` / ` − ` between operands.
     * Only grouping changes on screen — there is no trailing-zero decoration: `42,9` is what the
     * user typed and what they see.
     */
    fun display(): String {
        // An empty expression shows `0` while valueMinor reports null, so the display never goes
        // blank.
        if (text.isEmpty()) return "0"
        val out = StringBuilder()
        val buf = StringBuilder()
        fun flush() {
            if (buf.isEmpty()) return
            val s = buf.toString()
            val int = s.substringBefore(',')
            out.append(if (int.isEmpty()) "" else int.groupThousands())
            if (s.contains(',')) out.append(',').append(s.substringAfter(','))
            buf.clear()
        }
        for (c in text) {
            when (c) {
                '+' -> {
                    flush(); out.append(" + ")
                }
                '-' -> {
                    flush(); out.append(" − ")
                }
                else -> buf.append(c)
            }
        }
        flush()
        return out.toString()
    }

    private fun append(digits: String): AmountExpression {
        val op = operand
        // A decimal past the minor units is refused, not rounded.
        if (op.contains(',') && op.substringAfter(',').length + digits.length > minorDigits) return this
        // Only operands without a comma are capped, since digits after a comma go to the fraction.
        // Twelve integer digits plus two minor digits stay far below Long's range.
        if (!op.contains(',') && op.substringBefore(',').length + digits.length > MAX_INTEGER_DIGITS) return this
        // A leading zero is replaced by the typed digit.
        val base = if (op == "0" && digits != "000") text.dropLast(1) else text
        return copy(text = base + digits)
    }

    private fun operator(op: Char): AmountExpression {
        if (text.isEmpty()) return this
        if (text.last() != '+' && text.last() != '-') return copy(text = text + op)
        return copy(text = text.dropLast(1) + op)
    }

    /** An operand's value in minor units; null when oversized or too precise. */
    private fun parseOperand(raw: String): Long? {
        val int = raw.substringBefore(',').ifEmpty { "0" }
        val frac = if (raw.contains(',')) raw.substringAfter(',') else ""
        if (frac.length > minorDigits) return null
        val intPart = int.toLongOrNull() ?: return null
        // Missing decimals pad on the right: `42,9` with two minor digits gives 42 × 100 + 90 =
        // 4290. With zero minor digits the empty fraction counts as 0.
        val fracPart = frac.padEnd(minorDigits, '0').ifEmpty { "0" }.toLong()
        var scale = 1L
        repeat(minorDigits) { scale *= 10 }
        return intPart * scale + fracPart
    }

    companion object {
        private const val MAX_INTEGER_DIGITS = 12

        /** Seeds an expression from an amount in minor units. */
        fun of(
            amountMinor: Long,
            minorDigits: Int,
        ): AmountExpression {
            var scale = 1L
            repeat(minorDigits) { scale *= 10 }
            val int = amountMinor / scale
            // Seeding reverses the parse: 1950 with two minor digits gives `19,5`, and 5 gives
            // `0,05`. Trailing fractional zeros are trimmed.
            val frac = amountMinor % scale
            val text =
                if (frac == 0L) int.toString() else "$int,${frac.toString().padStart(minorDigits, '0').trimEnd('0')}"
            return AmountExpression(text, minorDigits)
        }
    }
}
