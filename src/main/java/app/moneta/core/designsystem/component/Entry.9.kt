package app.moneta.core.designsystem.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.Spacing

// true внутри FieldGroup
private val LocalInFieldGroup: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/** Группа из нескольких полей – surface-container-low + радиус large; строки делят её. */
@Composable
public fun FieldGroup(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Clip comes before background so the fill takes the large rounded shape. Padding comes after,
    // so the padded strip is filled too.
    Column(
        modifier
            .fillMaxWidth()
            .clip(MtShapes.lg)
            .background(MonetaTheme.colors.surfaceContainerLow)
            .padding(horizontal = Spacing.space3, vertical = 2.dp),
    ) {
        // Only the content sees true here. Composables outside any FieldGroup read the default
        // false.
        CompositionLocalProvider(LocalInFieldGroup provides true) { content() }
    }
}

/**
 * Поле-ссылка – прижимный Row с иконкой, значением и
 * шевроном справа. [placeholder] показывается приглушённым цветом, когда [text] пуст.
 */
@Composable
public fun LinkField(
    icon: String,
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    hint: String? = null,
    trailingIcon: String = "chevron_right",
) {
    val colors = MonetaTheme.colors
    FieldRow(icon, modifier.clickable(role = Role.Button, onClick = onClick), false) {
        val shown = text.ifEmpty { placeholder }
        // Color follows text, not shown. An empty text always dims, even when the placeholder is
        // empty too.
        val color = if (text.isEmpty()) colors.onSurfaceVariant else colors.onSurface
        // Weight 1 gives the value whatever width is left after the hint and icon. A long value is
        // cut with an ellipsis instead of pushing them out of the row.
        Text(
            text = shown,
            modifier = Modifier.weight(1f),
            color = color,
            style = FieldTextStyle(),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // A null hint adds nothing. An empty string still adds an empty Text.
        if (hint != null) {
            Text(hint, style = MonetaTheme.typography.bodySmall, color = colors.onSurfaceVariant, maxLines = 1)
        }
        MtIcon(trailingIcon, size = 18.dp, tint = colors.onSurfaceVariant)
    }
}

/**
 * Поле-теги – тап вызывает [onClick]; строка показывает [tags], а для добавления – [addLabel].
 */
@Composable
public fun TagsField(
    tags: List<TagLabel>,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: String = "sell",
    addLabel: String = "метка",
) {
    FieldRow(icon, modifier.clickable(role = Role.Button, onClick = onClick), false) {
        tagsFieldContent(tags, addLabel, onClick, this)
    }
}
