package app.moneta.core.designsystem.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.Spacing

// Lays out the digit, operator and action keys in rows and wires each key to its callback.
@Composable
fun Keypad(
    onKey: (KeypadKey) -> Unit,
    onDone: () -> Unit,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
    doneContentDescription: String = "Сохранить",
    backspaceContentDescription: String = "Стереть",
    doneIcon: String = "check",
) {
    // Four rows of four keys, with equal spacing between rows and columns.
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Spacing.space2)) {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(Spacing.space2)) {
            DigitKey(1, onKey); DigitKey(2, onKey); DigitKey(3, onKey)
            // Tapping backspace sends one Backspace key; a long press skips onKey and calls
            // onClear instead.
            Key(KeyStyle.Op,
                onClick = { onKey(KeypadKey.Backspace) },
                onLongClick = onClear,
                contentDescription = backspaceContentDescription,
            ) { ms(16.sp, MonetaTheme.colors.inkSoft) }
        }
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(Spacing.space2)) {
            DigitKey(4, onKey); DigitKey(5, onKey); DigitKey(6, onKey)
            TextKey("+", KeyStyle.Op) { onKey(KeypadKey.Plus) }
        }
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(Spacing.space2)) {
            DigitKey(7, onKey); DigitKey(8, onKey); DigitKey(9, onKey)
            // The label is the minus sign character, not a hyphen; only the label differs, and the
            // key still sends Minus.
            TextKey("−", KeyStyle.Op) { onKey(KeypadKey.Minus) }
        }
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(Spacing.space2)) {
            TextKey(",", KeyStyle.Digit) { onKey(KeypadKey.Comma) }
            DigitKey(0, onKey)
            // One tap emits a single TripleZero event, not three zero keys.
            TextKey("000", KeyStyle.Digit) { onKey(KeypadKey.TripleZero) }
            // Done bypasses onKey, so the key handler never sees a save.
            Key(KeyStyle.Done, onClick = onDone, contentDescription = doneContentDescription) {
                KeypadDoneIcon(doneIcon)
            }
        }
    }
}
