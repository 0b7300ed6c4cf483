/*
 * Renders the editable fields of a category form from a CategoryEditorState.Ready snapshot and
 * passes each user action to a CategoryEditorViewModel method (setName, setKind, setParent,
 * setIcon, setColor, setArchived, save). Data flows one way: state.form supplies the values shown,
 * and a changed value appears only when the view model publishes a new state. The parent is found
 * by form.parentId in state.parents, and it drives several branches: it hides the generic
 * "category" icon, adds a hint to the icon section and replaces the colour palette with an
 * explanation. ParentField and Section are private helpers, and the kind selector needs
 * kindOptions and kinds to stay index-aligned.
 */
package app.moneta.feature.categories.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.moneta.core.designsystem.component.CategoryAvatar
import app.moneta.core.designsystem.component.MtButton
import app.moneta.core.designsystem.component.MtSegmentedButton
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.mapping.categoryVisualOf
import app.moneta.core.designsystem.theme.CategoryColor
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.core.model.category.CategoryKind
import app.moneta.feature.categories.logic.CategoryIcons
import app.moneta.feature.categories.state.CategoryEditorState
import app.moneta.feature.categories.state.CategoryEditorViewModel

/** Поля формы категории без контейнера; кнопка сохранения — по желанию. */
@Composable
internal fun CategoryFormContent(
    state: CategoryEditorState.Ready,
    viewModel: CategoryEditorViewModel,
    modifier: Modifier = Modifier,
    showSaveButton: Boolean = true
) {
    val colors = MonetaTheme.colors
    val form = state.form
    // parent is null both when form.parentId is null and when it matches no entry in
    // state.parents; either way the form behaves as top-level, so the palette is shown and the
    // icon hint is omitted.
    val parent = state.parents.find { it.id == form.parentId }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.space4),
        verticalArrangement = Arrangement.spacedBy(Spacing.space4)
    ) {
        // Each keystroke goes straight to setName, and the field keeps no text of its own: it
        // shows whatever form.name the next state carries.
        OutlinedTextField(
            value = form.name,
            onValueChange = viewModel::setName,
            label = { Text("Название") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )

        // selectedIndex is the position of form.kind in kinds, e.g. INCOME gives 1, which
        // highlights "Доход" because kindOptions lists the labels in the same order. onSelect maps
        // the tapped index back through kinds.
        MtSegmentedButton(
            options = kindOptions,
            selectedIndex = kinds.indexOf(form.kind),
            onSelect = { viewModel.setKind(kinds[it]) },
            modifier = Modifier.fillMaxWidth()
        )

        // ParentField shows either a fixed notice or the parent picker, depending on
        // state.hasChildren.
        ParentField(state, viewModel)

        // The hint appears only for subcategories and names the parent whose icon is used when
        // none is picked.
        Section(
            title = "Иконка",
            hint = parent?.let { "Можно не выбирать — тогда иконка родителя «${it.name}»" }
        ) {
            // The filtered icons are split into rows of ICONS_PER_ROW. For example, 20 remaining
            // icons give rows of 8, 8 and 4, and the last row is padded with 4 spacers.
            Column(verticalArrangement = Arrangement.spacedBy(ICON_ROW_GAP)) {
                // Подкатегории без своей иконки показывается иконка родителя,
                // поэтому значок `category` ей не предлагаем.
                CategoryIcons.filter { parent == null || it != "category" }
                    .chunked(ICONS_PER_ROW)
                    .forEach { row ->
                        Row(modifier = Modifier.fillMaxWidth()) {
                            // Each icon sits in an equal-weight cell, so the 40 dp circle is
                            // centred in one eighth of the row width.
                            row.forEach { icon ->
                                val selected = icon == form.icon
                                Box(
                                    modifier = Modifier.weight(1f),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // A circle is highlighted when its name equals form.icon.
                                    // Tapping only calls setIcon; the highlight moves once the new
                                    // state arrives.
                                    Box(
                                        modifier = Modifier
                                            .size(40.dp)
                                            .clip(MtShapes.full)
                                            .background(
                                                if (selected) colors.secondaryContainer
                                                else colors.surfaceContainerHigh
                                            )
                                            .clickable(role = Role.RadioButton) { viewModel.setIcon(icon) },
                                        contentAlignment = Alignment.Center
                                    ) {
                                        MtIcon(
                                            icon,
                                            size = 22.dp,
                                            tint = if (selected) colors.onSecondaryContainer else colors.onSurfaceVariant
                                        )
                                    }
                                }
                            }
                            // Неполный ряд добиваем пустыми ячейками, чтобы иконки стояли по сетке.
                            repeat(ICONS_PER_ROW - row.size) {
                                // The spacers use the same weight(1f) as icon cells, so a short
                                // last row keeps the column widths of full rows instead of
                                // stretching its icons.
                                Spacer(Modifier.weight(1f))
                            }
                        }
                    }
            }
        }

        // Subcategories get no colour choice at all. The note names the parent, and
        // form.colorIndex is neither shown nor changed here.
        if (parent != null) {
            // Цвет подкатегории берётся у родителя — вместо палитры показываем пояснение.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(MtShapes.md)
                    .background(colors.surfaceContainerHigh)
                    .padding(horizontal = Spacing.space3, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
                verticalAlignment = Alignment.CenterVertically
            ) {
                MtIcon("palette", size = 18.dp, tint = colors.onSurfaceVariant)
                Text(
                    "Цвет — как у родителя «${parent.name}»: подкатегории одной группы одного цвета.",
                    style = MonetaTheme.typography.bodySmall,
                    color = colors.onSurfaceVariant
                )
            }
        } else {
            Section("Цвет") {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // One swatch is drawn per CategoryColor entry, and the choice is stored as the
                    // entry's index in form.colorIndex, not as the enum value. The accessibility
                    // label counts from 1, so index 0 is announced "Цвет 1".
                    CategoryColor.entries.forEachIndexed { index, color ->
                        val selected = index == form.colorIndex
                        Box(
                            modifier = Modifier
                                .size(36.dp)
                                .clip(MtShapes.full)
                                .clickable(role = Role.RadioButton) { viewModel.setColor(index) }
                                .semantics { contentDescription = "Цвет ${index + 1}" },
                            contentAlignment = Alignment.Center
                        ) {
                            // The avatar of each swatch is drawn in its palette colour; only the
                            // selected one carries the check icon.
                            CategoryAvatar(
                                icon = if (selected) "check" else "",
                                color = color,
                                size = 36.dp,
                                iconSize = 18.dp
                            )
                            // Выбранный цвет дополнительно отмечен кольцом.
                            if (selected) {
                                // The ring is a second box of the same 36 dp size stacked over the
                                // avatar inside the parent Box, so the border traces the swatch
                                // edge.
                                Box(
                                    modifier = Modifier
                                        .size(36.dp)
                                        .border(2.dp, colors.primary, MtShapes.full)
                                )
                            }
                        }
                    }
                }
            }
        }

        // The archive switch appears only when state.isEdit is true. Otherwise form.archived stays
        // whatever the view model holds.
        if (state.isEdit) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "В архиве",
                    style = MonetaTheme.typography.bodyLarge,
                    color = colors.onSurface,
                    modifier = Modifier.weight(1f)
                )
                Switch(checked = form.archived, onCheckedChange = viewModel::setArchived)
            }
        }

        // When showSaveButton is false, nothing in this composable calls save, so the host must
        // start saving itself.
        if (showSaveButton) {
            MtButton(
                text = "Сохранить",
                onClick = viewModel::save,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

/**
 * Shows a read-only notice and returns early when the category has children. Otherwise it shows a
 * clickable row that opens a dropdown with "Без родителя" followed by state.parents. Every item
 * closes the menu and calls setParent with the parent's id, or null for no parent.
 */
@Composable
private fun ParentField(state: CategoryEditorState.Ready, viewModel: CategoryEditorViewModel) {
    // Категория с подкатегориями может быть только верхнего уровня — родителя ей не выбирают.
    if (state.hasChildren) {
        Text(
            "У категории есть подкатегории — она может быть только верхнего уровня",
            style = MonetaTheme.typography.bodySmall,
            color = MonetaTheme.colors.onSurfaceVariant
        )
        return
    }

    // open is the only state this file keeps itself. It is remembered across recompositions and
    // never reaches the view model.
    var open by remember { mutableStateOf(false) }
    val colors = MonetaTheme.colors
    // This repeats the lookup in CategoryFormContent: an unknown parentId shows "Без родителя" and
    // no avatar.
    val chosen = state.parents.find { it.id == state.form.parentId }
    Box {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clip(MtShapes.md)
                .background(colors.surfaceContainerHigh)
                .clickable(role = Role.DropdownList) { open = true }
                .padding(horizontal = Spacing.space4),
            horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "Родитель",
                style = MonetaTheme.typography.bodySmall,
                color = colors.onSurfaceVariant
            )
            // Рядом с названием — аватар выбранного родителя.
            if (chosen != null) {
                // The small avatar takes its icon and colour from categoryVisualOf for the chosen
                // parent, called with an empty map as its second argument.
                val v = categoryVisualOf(chosen, emptyMap())
                CategoryAvatar(
                    icon = v.icon,
                    color = v.color,
                    size = 24.dp,
                    iconSize = 16.dp
                )
            }
            Text(
                chosen?.name ?: "Без родителя",
                style = MonetaTheme.typography.bodyLarge,
                color = colors.onSurface,
                modifier = Modifier.weight(1f)
            )
            MtIcon("arrow_drop_down", tint = colors.onSurfaceVariant)
        }
        // The menu is anchored by the surrounding Box. Dismissing it only resets open and leaves
        // the parent unchanged.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            DropdownMenuItem(
                text = { Text("Без родителя") },
                onClick = {
                    open = false
                    viewModel.setParent(null)
                }
            )
            // Parents are listed in the order state.parents supplies them, and each item sends its
            // id rather than the whole object.
            state.parents.forEach { parent ->
                DropdownMenuItem(
                    text = { Text(parent.name) },
                    onClick = {
                        open = false
                        viewModel.setParent(parent.id)
                    }
                )
            }
        }
    }
}

/**
 * Puts the title and an optional hint 4 dp apart, then places content Spacing.space2 below them; a
 * null hint adds no line.
 */
@Composable
private fun Section(title: String, hint: String? = null, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.space2)) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                title,
                style = MonetaTheme.typography.labelLarge,
                color = MonetaTheme.colors.onSurfaceVariant
            )
            if (hint != null) {
                Text(
                    hint,
                    style = MonetaTheme.typography.bodySmall,
                    color = MonetaTheme.colors.onSurfaceVariant
                )
            }
        }
        content()
    }
}

/**
 * ICONS_PER_ROW sets both the chunk size of the icon grid and the number of padding spacers in its
 * last row.
 */
private const val ICONS_PER_ROW = 8
private val ICON_ROW_GAP = 6.dp

/**
 * kindOptions and kinds must stay the same length and order: the segmented button shows labels by
 * index, and kinds turns that index back into a CategoryKind.
 */
private val kindOptions = listOf("Расход", "Доход", "Оба")
private val kinds = listOf(CategoryKind.EXPENSE, CategoryKind.INCOME, CategoryKind.BOTH)
