/*
 * Shows the full category picker: a header with a manage action, a search field bound to the view
 * model's query, and a lazy list built from the view model's state. The state supplies the main
 * tree, an optional refund tree and a set of toggled parent ids. nodeItems turns each tree into
 * rows and prefixes every key with a section name, so a category listed in both trees does not
 * produce duplicate keys. Picking a row only calls onPick; leaving the page is up to the caller.
 */
package app.moneta.feature.operations.picker

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.moneta.core.designsystem.component.CategoryAvatar
import app.moneta.core.designsystem.component.ListHeader
import app.moneta.core.designsystem.component.TextInputField
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.mapping.CategoryVisual
import app.moneta.core.designsystem.theme.CategoryColor
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.core.model.category.CategoryId
import app.moneta.feature.operations.picker.logic.CategoryNode
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

/**
 * All categories of [mode] as a searchable tree. A tap on a parent or a subcategory calls [onPick]
 * with its id; the chevron only expands or collapses the parent.
 * [CategoryPickMode.TransferOptional] offers «Без категории» first, which picks null. Income also
 * lists the expense categories, as refunds into their envelopes.
 */
@Composable
internal fun CategoryAllPage(
    mode: CategoryPickMode,
    selectedId: CategoryId?,
    onPick: (CategoryId?) -> Unit,
    onBack: () -> Unit,
    onManage: () -> Unit,
) {
    // Keyed on the mode, so an entry that changed its kind gets the tree of the new mode.
    val viewModel = koinViewModel<CategoryAllViewModel>(key = "category-all-${mode.name}") { parametersOf(mode) }
    // Query, trees and toggles all come from one state snapshot, and each change recomposes the
    // page.
    val state by viewModel.state.collectAsState()

    // The safe-drawing padding keeps the header, search field and list clear of the system bars
    // and cutouts.
    Column(Modifier.fillMaxSize().background(MonetaTheme.colors.surface).windowInsetsPadding(WindowInsets.safeDrawing)) {
        // The action calls onManage and leaves this page as it is.
        PickerHeader("Категории", onBack, actionText = "Настроить", onAction = onManage)
        TextInputField(
            icon = "search",
            value = state.query,
            onValueChange = viewModel::setQuery,
            modifier = Modifier.padding(horizontal = Spacing.space4),
            placeholder = "Найти категорию",
        )
        // weight(1f) gives the list the height left under the header and the search field, so only
        // the list scrolls.
        LazyColumn(Modifier.weight(1f)) {
            // The "no category" row is offered only without a search.
            if (mode == CategoryPickMode.TransferOptional && state.query.isBlank()) {
                // The "none" key cannot clash with node keys, which always carry a section prefix.
                item(key = "none") {
                    // The check mark shows when selectedId is null, because no category is then
                    // the current choice.
                    PickRow(
                        onClick = { onPick(null) },
                        leading = { CategoryAvatar(NO_CATEGORY_ICON, CategoryColor.Graphite) },
                        title = "Без категории",
                        subtitle = null,
                        trailing = if (selectedId == null) ({ SelectedMark() }) else null,
                    )
                }
            }
            // Both trees get the same toggle set, so toggling a parent id affects its row in every
            // section where that id appears.
            nodeItems(state.nodes, state.expanded, selectedId, "main", onPick, viewModel::toggle)
            if (state.refundNodes.isNotEmpty()) {
                // The header is added only when the refund tree has nodes, so an empty refund
                // section leaves no heading.
                item(key = "refund-header") { ListHeader("Возврат в конверт") }
                nodeItems(state.refundNodes, state.expanded, selectedId, "refund", onPick, viewModel::toggle)
            }
        }
    }
}

/**
 * The rows of one tree: each parent, then its subcategories while it is expanded. A search opens
 * the parents whose subcategories matched; the chevron flips that.
 */
private fun LazyListScope.nodeItems(
    nodes: List<CategoryNode>,
    expanded: Set<CategoryId>,
    selectedId: CategoryId?,
    section: String,
    onPick: (CategoryId?) -> Unit,
    onToggle: (CategoryId) -> Unit,
) {
    // open combines the search state with the toggle set. With node.expanded true, from a matching
    // subcategory, and the id in the set, open is false. With node.expanded false and the id in
    // the set, open is true. A second toggle flips it back.
    nodes.forEach { node ->
        val open = node.expanded != (node.parent.id in expanded)
        // For example, a parent in the main tree gets the key "main-" followed by its id value.
        item(key = "$section-${node.parent.id.value}") {
            // A tap on the row picks the parent itself; the chevron has its own click target.
            PickRow(
                onClick = { onPick(node.parent.id) },
                leading = { CategoryDot(node.visuals[node.parent.id]) },
                title = node.parent.name,
                subtitle = node.subtitle,
                trailing = {
                    if (node.parent.id == selectedId) SelectedMark()
                    if (node.children.isNotEmpty()) {
                        // Clipping before clickable keeps the ripple inside the round shape; this
                        // target only toggles and never picks.
                        Box(
                            Modifier.size(40.dp).clip(MtShapes.full).clickable(role = Role.Button) { onToggle(node.parent.id) },
                            contentAlignment = Alignment.Center,
                        ) {
                            // The icon and its description follow open, so they also reflect an
                            // expansion caused by the search.
                            MtIcon(
                                if (open) "expand_less" else "expand_more",
                                contentDescription = if (open) "Свернуть" else "Раскрыть",
                                tint = MonetaTheme.colors.onSurfaceVariant,
                            )
                        }
                    }
                },
            )
        }
        // A closed parent adds no child items to the list.
        if (open) {
            // Child visuals are looked up in the parent node's map by the child's id; the smaller
            // avatar and the indent set the children apart.
            items(node.children, key = { "$section-${it.id.value}" }) { child ->
                PickRow(
                    onClick = { onPick(child.id) },
                    leading = { CategoryDot(node.visuals[child.id], 32.dp) },
                    title = child.name,
                    subtitle = null,
                    trailing = if (child.id == selectedId) ({ SelectedMark() }) else null,
                    indent = Spacing.space8,
                )
            }
        }
    }
}

/** The category's avatar; a category without a visual gets the plain fallback. */
@Composable
private fun CategoryDot(visual: CategoryVisual?, size: Dp = 40.dp) {
    // A category without a visual gets the "category" icon in Graphite; children pass 32dp,
    // parents keep the 40dp default.
    CategoryAvatar(visual?.icon ?: "category", visual?.color ?: CategoryColor.Graphite, size = size)
}

/**
 * The check mark for the current selection, shared by the "no category" row, the parents and the
 * children.
 */
@Composable
private fun SelectedMark() {
    MtIcon("check", tint = MonetaTheme.colors.primary)
}

/**
 * The icon of the «Без категории» avatar.
 */
private const val NO_CATEGORY_ICON = "block"
