package app.moneta.feature.accounts.editor

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import app.moneta.core.designsystem.format.groupThousands

/** Groups the integer part's digits in threes while typing, without altering the stored text. */
internal object GroupedAmountTransformation : VisualTransformation {

    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text
        // Text that doesn't match, such as letters or a second separator, is shown as typed with
        // one-to-one offsets.
        if (!amountPattern.matches(raw)) return TransformedText(text, OffsetMapping.Identity)

        val negative = raw.startsWith('-')
        val intStart = if (negative) 1 else 0
        // The pattern allows at most one separator, so the first one ends the integer part.
        val separatorRel = raw.indexOfFirst { it == ',' || it == '.' }
        val intEnd = if (separatorRel < 0) raw.length else separatorRel

        val intDigits = raw.substring(intStart, intEnd)
        val grouped = intDigits.groupThousands("\u2006")
        val output = buildString {
            append(raw, 0, intStart)
            append(grouped)
            append(raw, intEnd, raw.length)
        }

        // Each original offset maps to its position in the output, skipping the inserted
        // group separators; offsets after the integer part are shifted by the added length.
        val mapping = IntArray(raw.length + 1) { it }
        var outIdx = intStart
        for (i in intStart until intEnd) {
            // Skip the inserted separators so each digit gets its own output index.
            while (!grouped[outIdx - intStart].isDigit()) outIdx++
            mapping[i] = outIdx
            outIdx++
        }
        for (i in intEnd..raw.length) {
            // For example, if "1234.5" becomes "1 234.5", then outIdx is 5 and intEnd is 4, so
            // offset 4 maps to 5 and offset 6 maps to 7.
            mapping[i] = i + outIdx - intEnd
        }

        return TransformedText(AnnotatedString(output), Mapping(mapping))
    }

    private class Mapping(val transformedOf: IntArray) : OffsetMapping {
        override fun originalToTransformed(offset: Int): Int =
            transformedOf[offset.coerceIn(0, transformedOf.lastIndex)]

        override fun transformedToOriginal(offset: Int): Int {
            // First original offset whose transformed position reaches the given offset.
            val index = transformedOf.indexOfFirst { it >= offset }
            // An offset past every mapped position goes to the end of the original text.
            return if (index < 0) transformedOf.lastIndex else index
        }
    }
}

/** [groupThousands] with the given separator. */
private fun String.groupThousands(separator: String): String = groupThousands(this, separator)
