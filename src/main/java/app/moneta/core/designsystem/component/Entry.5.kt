package app.moneta.core.designsystem.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Backspace
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.moneta.core.designsystem.theme.Spacing

/**
 * Lays out a five-row calculator keypad. Every key reports through onKey, and the last key of each
 * row is an operator or action.
 */
@Composable
private fun CalcKeypadRows(
    onKey: (CalcKey) -> Unit,
    modifier: Modifier,
    backspaceContentDescription: String,
    fillHeight: Boolean,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Spacing.space2),
    ) {
        // With fillHeight, every row gets weight 1, so the five rows split the column's height
        // equally. Without it, each row only takes the height of its keys.
        val rowModifier = if (fillHeight) Modifier.weight(1f) else Modifier
        Row(
            modifier = rowModifier,
            horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
        ) {
            CalcDigit(1, onKey)
            CalcDigit(2, onKey)
            CalcDigit(3, onKey)
            // Backspace key: a tap removes one character, a long press clears the entry.
            Key(
                KeyStyle.Op,
                { onKey(CalcKey.Backspace) },
                { onKey(CalcKey.Clear) },
                backspaceContentDescription,
            ) { tint ->
                Icon(
                    imageVector = Icons.AutoMirrored.Outlined.Backspace,
                    contentDescription = null,
                    tint = tint,
                )
            }
        }
        Row(
            modifier = rowModifier,
            horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
        ) {
            CalcDigit(4, onKey)
            CalcDigit(5, onKey)
            CalcDigit(6, onKey)
            TextKey("+", KeyStyle.Op, "Плюс") { onKey(CalcKey.Plus) }
        }
        Row(
            modifier = rowModifier,
            horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
        ) {
            CalcDigit(7, onKey)
            CalcDigit(8, onKey)
            CalcDigit(9, onKey)
            // The minus sign (U+2212) is used instead of the ASCII hyphen, so it matches the width
            // of the plus, times and divide glyphs.
            TextKey("\u2212", KeyStyle.Op, "Минус") { onKey(CalcKey.Minus) }
        }
        Row(
            modifier = rowModifier,
            horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
        ) {
            TextKey(",", KeyStyle.Digit) { onKey(CalcKey.Comma) }
            CalcDigit(0, onKey)
            TextKey("000", KeyStyle.Digit) { onKey(CalcKey.TripleZero) }
            TextKey("\u00d7", KeyStyle.Op, "Умножить") { onKey(CalcKey.Times) }
        }
        Row(
            modifier = rowModifier,
            horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
        ) {
            // Clear and divide share the width of one key cell.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .then(if (fillHeight) Modifier.fillMaxHeight() else Modifier),
                horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
            ) {
                // This key sends the same Clear key as a long press on backspace.
                TextKey("C", KeyStyle.Op, "Очистить") { onKey(CalcKey.Clear) }
                TextKey("\u00f7", KeyStyle.Op, "Разделить") { onKey(CalcKey.Divide) }
            }
            // The equals key alone uses the Done style.
            TextKey("=", KeyStyle.Done, "Посчитать") { onKey(CalcKey.Equals) }
        }
    }
}
