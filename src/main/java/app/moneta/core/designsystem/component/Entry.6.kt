package app.moneta.core.designsystem.component

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes

// Whether keys fill the height available to their row instead of using a fixed height.
internal val LocalKeysFillHeight = staticCompositionLocalOf { true }

@Composable
private fun RowScope.DigitKey(value: Int, onKey: (KeypadKey) -> Unit) =
    TextKey(value.toString(), KeyStyle.Digit, onClick = { onKey(KeypadKey.Digit(value)) })

/**
 * Same label as DigitKey, but it emits a CalcKey for the calculator keypad.
 */
@Composable
private fun RowScope.CalcDigit(value: Int, onKey: (CalcKey) -> Unit) =
    TextKey(value.toString(), KeyStyle.Digit, onClick = { onKey(CalcKey.Digit(value)) })

@Composable
private fun RowScope.TextKey(label: String, style: KeyStyle, description: String? = null, onClick: () -> Unit) =
    Key(style, onClick, description = description) { color ->
        Text(
            label,
            color = color,
            style = MonetaTheme.amountTypography.medium.copy(
                fontSize = when (style) {
                    // Sizes differ per style, but lineHeight stays 32sp, so labels sit at the same
                    // baseline across a row.
                    KeyStyle.Op -> 22.sp; KeyStyle.Done -> 28.sp; KeyStyle.Digit -> 24.sp
                },
                fontWeight = FontWeight.Medium, lineHeight = 32.sp,
            ),
        )
    }

/**
 * Every key takes weight 1f, so keys in a row share its width equally; four keys get a quarter
 * each. A null onLongClick gives no long-press action.
 */
@Composable
private fun RowScope.Key(
    style: KeyStyle, onClick: () -> Unit, onLongClick: (() -> Unit)? = null,
    description: String? = null, content: @Composable (Color) -> Unit,
) {
    val colors = MonetaTheme.colors
    // The foreground color is handed to content, so the label color always matches the style's
    // background.
    val (bg, fg) = when (style) {
        KeyStyle.Digit -> colors.surfaceContainerHigh to colors.onSurface
        KeyStyle.Op -> colors.surfaceContainerHighest to colors.onSurfaceVariant
        KeyStyle.Done -> colors.primary to colors.onPrimary
    }
    // Read per composition; the default is true, so keys fill the row's height unless an enclosing
    // provider sets false.
    val fillHeight = LocalKeysFillHeight.current
    Box(
        modifier = Modifier
            .weight(1f)
            // Either take the full height of the row's share or a fixed 56dp height.
            .then(if (fillHeight) Modifier.fillMaxHeight() else Modifier.height(56.dp))
            .clip(MtShapes.md)
            .background(bg)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            // Exposes each key as a button, with an optional spoken description.
            .semantics {
                role = Role.Button
                // Without a description, the key gets no contentDescription of its own.
                if (description != null) contentDescription = description
            },
        contentAlignment = Alignment.Center,
    ) { content(fg) }
}
