package app.moneta.core.designsystem.component

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes

/**
 * A labelled single-line text input row: leading icon and an input that shows [placeholder]
 * while [value] is empty.
 */
@Composable
fun TextInputField(
    icon: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    isError: Boolean = false,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    val colors = MonetaTheme.colors
    // Remembered so the same source survives recomposition; FieldRow reads its focus state, which
    // would reset if a new source were made each time.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    FieldRow(icon, modifier, focused, isError) {
        Box(modifier = Modifier.weight(1f)) {
            if (value.isEmpty()) {
                Text(text = placeholder, color = colors.onSurfaceVariant, maxLines = 1, style = FieldTextStyle())
            }
            // Drawn after the placeholder so it stacks on top and takes touches; the placeholder
            // text therefore never becomes part of the value.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { contentDescription = placeholder },
                textStyle = FieldTextStyle().copy(color = colors.onSurface),
                singleLine = true,
                keyboardOptions = keyboardOptions,
                keyboardActions = keyboardActions,
                cursorBrush = SolidColor(colors.primary),
                visualTransformation = visualTransformation,
                interactionSource = interaction,
            )
        }
    }
}

// Content of the tags field row: the tag chips followed by the add chip.
@Composable
private fun RowScope.TagsFieldContent(
    tags: List<TagLabel>,
    addLabel: String,
    onAdd: () -> Unit,
) {
    Row(
        modifier = Modifier
            .weight(1f)
            .clip(MtShapes.xs),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tags keep list order and the add chip always comes last; an empty list shows only the
        // add chip.
        tags.forEach { tag -> MtTagChip(tag.name, tag.color) }
        MtAddChip(addLabel, onAdd)
    }
}

/**
 * Placeholder and input share this style so the hint lines up with typed text at the same size and
 * line height.
 */
@Composable
private fun FieldTextStyle(): TextStyle =
    MonetaTheme.typography.bodyMedium.copy(fontSize = 15.sp, lineHeight = 20.sp)
