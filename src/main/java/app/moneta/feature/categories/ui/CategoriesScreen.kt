/*
 * Compose UI for managing a two-level category tree and a flat list of tags. CategoriesScreen gets
 * a CategoriesViewModel from Koin, collects its state and passes it to CategoryList and TagsBlock.
 * It also holds three pieces of local UI state: sheetRequest, tagDialogRequest and fabExpanded. A
 * non-null SheetRequest opens CategorySheet, which builds its own CategoryEditorViewModel. A
 * non-null TagDialogRequest opens TagDialog, whose callbacks call the screen model's tag methods
 * and then clear the request. Snackbar messages from each model appear in that model's own
 * SnackbarHost.
 */
package app.moneta.feature.categories.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.navigationevent.NavigationEventInfo
import androidx.navigationevent.compose.NavigationBackHandler
import androidx.navigationevent.compose.rememberNavigationEventState
import app.moneta.core.designsystem.component.ButtonVariant
import app.moneta.core.designsystem.component.CategoryAvatar
import app.moneta.core.designsystem.component.DialogSystemBars
import app.moneta.core.designsystem.component.FabMenuItem
import app.moneta.core.designsystem.component.MtButton
import app.moneta.core.designsystem.component.MtFabMenu
import app.moneta.core.designsystem.component.MtSegmentedButton
import app.moneta.core.designsystem.component.MtTagChip
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.mapping.tagColorOf
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.core.model.category.Category
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.category.CategoryKind
import app.moneta.feature.categories.logic.CategoriesTree
import app.moneta.feature.categories.logic.CategoryChild
import app.moneta.feature.categories.logic.CategoryGroup
import app.moneta.feature.categories.logic.CategorySegment
import app.moneta.feature.categories.state.CategoriesState
import app.moneta.feature.categories.state.CategoriesViewModel
import app.moneta.feature.categories.state.CategoryEditorState
import app.moneta.feature.categories.state.CategoryEditorViewModel
import app.moneta.feature.categories.state.TagEntry
import kotlin.uuid.Uuid
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

/**
 * Labels are matched to CategorySegment.entries by position, because the segmented button turns an
 * ordinal into an index and back. Reordering either list alone would select the wrong segment.
 */
private val segmentOptions = listOf("Расходы", "Доходы", "Метки")

/** Управление категориями дерева 2 уровней и плоскими метками. */
@Composable
public fun CategoriesScreen(
    initialSegment: CategorySegment,
    onBack: () -> Unit,
    onOpenCategory: (CategoryId) -> Unit,
) {
    // The view model is created from initialSegment. Koin returns the existing view model for this
    // owner, so initialSegment is only read when the model is first created, and the segment after
    // that comes from state.segment.
    val model: CategoriesViewModel = koinViewModel { parametersOf(initialSegment) }
    val state by model.state.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    // sheetRequest and tagDialogRequest use plain remember, so an open sheet or dialog is not
    // restored after recreation, while fabExpanded uses rememberSaveable and is.
    var sheetRequest by remember { mutableStateOf<SheetRequest?>(null) }
    var tagDialogRequest by remember { mutableStateOf<TagDialogRequest?>(null) }
    var fabExpanded by rememberSaveable { mutableStateOf(false) }

    // Messages are collected for as long as this model instance stays the same. showSnackbar
    // suspends until the snackbar is dismissed, so messages are shown one after another rather
    // than replacing each other.
    LaunchedEffect(model) { model.messages.collect { snackbarHostState.showSnackbar(it) } }
    val navigationState = rememberNavigationEventState(NavigationEventInfo.None)
    // Back is intercepted only while the FAB menu is open, and it just collapses the menu. When
    // the menu is closed, back falls through to the outer handlers.
    NavigationBackHandler(navigationState, isBackEnabled = fabExpanded) { fabExpanded = false }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MonetaTheme.colors.surface),
    ) {
        Column(Modifier.fillMaxSize()) {
            ScreenHeader(title = "Категории и метки", onBack = onBack)
            // The segment is changed through the model rather than local state, so the category
            // list and the FAB's choice of kind both read the same state.segment.
            MtSegmentedButton(
                options = segmentOptions,
                selectedIndex = state.segment.ordinal,
                onSelect = { model.setSegment(CategorySegment.entries[it]) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Spacing.space4),
            )
            // weight(1f) gives this column the height left under the header and segmented button.
            // verticalScroll comes before padding, so the vertical padding scrolls with the
            // content.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(vertical = Spacing.space2),
            ) {
                // The category tree is shown for the Expenses and Incomes segments only. TagsBlock
                // below is shown under every segment, including Tags.
                if (state.segment != CategorySegment.Tags) {
                    CategoryList(
                        state = state,
                        onToggle = model::toggle,
                        onToggleArchive = model::toggleArchive,
                        onOpen = onOpenCategory,
                        onAddChild = { parent ->
                            sheetRequest = SheetRequest(parent = parent.id, kind = parent.kind)
                        },
                    )
                }
                TagsBlock(
                    list = state.tags,
                    onOpen = { tagDialogRequest = TagDialogRequest(tag = it) },
                )
                // 88 dp of empty space at the end of the scroll content lets the last rows scroll
                // up past the bottom of the screen.
                Spacer(Modifier.height(88.dp))
            }
        }
        MtFabMenu(
            expanded = fabExpanded,
            onExpandedChange = { fabExpanded = it },
            items = listOf(
                FabMenuItem("Метка", "sell") {
                    tagDialogRequest = TagDialogRequest(tag = null)
                },
                FabMenuItem("Категория", "category") {
                    // The kind follows the selected segment: Incomes gives INCOME, and both
                    // Expenses and Tags give EXPENSE. For example, adding a category while on the
                    // Tags segment starts an expense category with no parent.
                    sheetRequest =
                        SheetRequest(
                            parent = null,
                            kind =
                                if (state.segment == CategorySegment.Incomes) {
                                    CategoryKind.INCOME
                                } else {
                                    CategoryKind.EXPENSE
                                },
                        )
                },
            ),
        )
        // The snackbar sits 96 dp above the bottom edge, inside the full-screen Box, so it is
        // drawn over the list.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier =
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(start = 12.dp, end = 12.dp, bottom = 96.dp),
        )
    }

    // The sheet and the dialog are composed outside the Box, only while their request is non-null.
    // Dismissing sets the request back to null, which removes them from composition.
    sheetRequest?.let { request ->
        CategorySheet(request = request, onDismiss = { sheetRequest = null })
    }
    // Each TagDialog callback clears tagDialogRequest right after calling the model, so the dialog
    // closes without waiting for the model's result. Any error would arrive through
    // model.messages.
    tagDialogRequest?.let { request ->
        TagDialog(
            request = request,
            onDismiss = { tagDialogRequest = null },
            onSave = { name ->
                val current = request.tag
                if (current != null) model.renameTag(current.id, name) else model.createTag(name)
                tagDialogRequest = null
            },
            onToggleArchived = { tag ->
                model.setTagArchived(tag.id, !tag.archived)
                tagDialogRequest = null
            },
            onDelete = { tag ->
                model.deleteTag(tag.id)
                tagDialogRequest = null
            },
        )
    }
}

/**
 * Renders the expense or income tree from state. Each group is a parent row, followed, when
 * expanded, by its children and an add-subcategory row, both indented 68 dp. A collapsible archive
 * section comes last, with rows indented by Spacing.space4.
 */
@Composable
private fun CategoryList(
    state: CategoriesState,
    onToggle: (CategoryId) -> Unit,
    onToggleArchive: () -> Unit,
    onOpen: (CategoryId) -> Unit,
    onAddChild: (Category) -> Unit,
) {
    val colors = MonetaTheme.colors
    // The empty message appears only once loading has finished and both active groups and archived
    // entries are empty. While loading with no data, nothing is drawn.
    if (state.groups.isEmpty() && state.archived.isEmpty() && !state.isLoading) {
        Text(
            text = "Категорий пока нет",
            color = colors.onSurfaceVariant,
            style = MonetaTheme.typography.bodyMedium,
            modifier = Modifier.padding(Spacing.space4),
        )
    }
    // Expansion is per parent id in state.expanded, so several groups can be open at once, and
    // toggling goes through the model with the parent id.
    state.groups.forEach { group ->
        val expanded = group.parent.id in state.expanded
        GroupRow(
            group = group,
            expanded = expanded,
            onToggle = { onToggle(group.parent.id) },
            onOpen = { onOpen(group.parent.id) },
        )
        if (expanded) {
            group.children.forEach { child ->
                ChildRow(
                    child = child,
                    indent = 68.dp,
                    onClick = { onOpen(child.category.id) },
                )
            }
            // The add row is shown only inside an expanded group, and it passes the whole parent
            // Category so the caller can read both its id and its kind.
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .clickable(role = Role.Button) { onAddChild(group.parent) }
                        .padding(start = 68.dp, end = Spacing.space4),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Spacing.space3),
            ) {
                Box(
                    modifier = Modifier.size(32.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    MtIcon(name = "add", tint = colors.primary)
                }
                Text(
                    text = "Подкатегория",
                    color = colors.primary,
                    style = MonetaTheme.typography.labelLarge,
                )
            }
        }
    }
    // The archive header appears only when there is at least one archived entry. Its count is
    // state.archived.size, for example "Архив · 3" for three entries.
    if (state.archived.isNotEmpty()) {
        // onToggleArchive takes no argument, so the model alone decides whether archiveOpen flips.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .clickable(role = Role.Button, onClick = onToggleArchive)
                    .padding(horizontal = Spacing.space4),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Архив · ${state.archived.size}",
                color = colors.onSurfaceVariant,
                style = MonetaTheme.typography.titleSmall,
                modifier = Modifier.weight(1f),
            )
            MtIcon(
                name = if (state.archiveOpen) "expand_less" else "expand_more",
                tint = colors.onSurfaceVariant,
            )
        }
        if (state.archiveOpen) {
            // Archived entries use the same ChildRow as active children, but with the smaller
            // indent, and they still open the category on tap.
            state.archived.forEach { child ->
                ChildRow(
                    child = child,
                    indent = Spacing.space4,
                    onClick = { onOpen(child.category.id) },
                )
            }
        }
    }
}

/**
 * Parent row with two separate touch targets. The weighted left area opens the parent category,
 * and the 48 dp box on the right toggles expansion, so tapping the name never expands or collapses
 * the group.
 */
@Composable
private fun GroupRow(
    group: CategoryGroup,
    expanded: Boolean,
    onToggle: () -> Unit,
    onOpen: () -> Unit,
) {
    val colors = MonetaTheme.colors
    val parent = group.parent
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier =
                Modifier
                    .weight(1f)
                    .clickable(role = Role.Button, onClick = onOpen)
                    .padding(horizontal = Spacing.space4, vertical = Spacing.space2),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Spacing.space3),
        ) {
            // Icon and color come from group.visual rather than from the parent Category itself.
            CategoryAvatar(group.visual.icon, group.visual.color)
            Column {
                Text(
                    text = parent.name,
                    color = colors.onSurface,
                    style = MonetaTheme.typography.titleMedium,
                    maxLines = 1,
                )
                Text(
                    text = group.subtitle,
                    color = colors.onSurfaceVariant,
                    style = MonetaTheme.typography.bodySmall,
                    maxLines = 1,
                )
            }
        }
        Box(
            modifier =
                Modifier
                    .size(48.dp)
                    .clickable(role = Role.Button, onClick = onToggle),
            contentAlignment = Alignment.Center,
        ) {
            // The toggle icon gets a content description that includes the parent's name, so each
            // group's button can be told apart by accessibility services.
            MtIcon(
                name = if (expanded) "expand_less" else "expand_more",
                contentDescription = "Подкатегории ${parent.name}",
                tint = colors.onSurfaceVariant,
            )
        }
    }
}

/**
 * One child or archived row. indent sets the start padding only. The name takes the remaining
 * width and ellipsizes, so the operation count on the right stays fully visible.
 */
@Composable
private fun ChildRow(
    child: CategoryChild,
    indent: Dp,
    onClick: () -> Unit,
) {
    val colors = MonetaTheme.colors
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clickable(role = Role.Button, onClick = onClick)
                .padding(start = indent, end = Spacing.space4),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.space3),
    ) {
        CategoryAvatar(child.visual.icon, child.visual.color, size = 32.dp, iconSize = 18.dp)
        Text(
            text = child.category.name,
            color = colors.onSurface,
            style = MonetaTheme.typography.bodyLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // The count text is formatted by CategoriesTree.operationsText from child.operationCount.
        Text(
            text = CategoriesTree.operationsText(child.operationCount),
            color = colors.onSurfaceVariant,
            style = MonetaTheme.typography.bodySmall,
        )
    }
}

/**
 * Tag section: a heading, a caption, an empty-state hint, and a wrapping row of chips.
 */
@Composable
private fun TagsBlock(
    list: List<TagEntry>,
    onOpen: (TagEntry) -> Unit,
) {
    val colors = MonetaTheme.colors
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = Spacing.space4, vertical = Spacing.space3),
        verticalArrangement = Arrangement.spacedBy(Spacing.space2),
    ) {
        Text(
            text = "Метки",
            color = colors.onSurface,
            style = MonetaTheme.typography.titleSmall,
        )
        Text(
            text = "в бюджете не участвуют",
            color = colors.onSurfaceVariant,
            style = MonetaTheme.typography.bodySmall,
        )
        if (list.isEmpty()) {
            Text(
                text = "Меток пока нет. Добавьте: «+» → «Метка».",
                color = colors.onSurfaceVariant,
                style = MonetaTheme.typography.bodyMedium,
            )
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
            verticalArrangement = Arrangement.spacedBy(Spacing.space2),
        ) {
            // Each chip's color is computed from the tag's id value, so renaming a tag does not
            // change its color. Archived tags are drawn at 50% opacity but stay clickable, which
            // opens the same dialog.
            list.forEach { entry ->
                MtTagChip(
                    text = entry.name,
                    color = tagColorOf(entry.id.value),
                    onClick = { onOpen(entry) },
                    modifier = Modifier.alpha(if (entry.archived) 0.5f else 1f),
                )
            }
        }
    }
}

/**
 * Bottom sheet for creating a category or subcategory. It owns a CategoryEditorViewModel and
 * closes through onDismiss, either when the user dismisses it or when the model's closed flow
 * emits.
 */
@Composable
private fun CategorySheet(
    request: SheetRequest,
    onDismiss: () -> Unit,
) {
    // A fresh random key is made for each request the sheet is composed with. Without it,
    // koinViewModel would hand back the editor model of an earlier sheet under the same owner and
    // key, along with that model's old form state.
    val key = remember(request) { Uuid.random().toString() }
    val model: CategoryEditorViewModel = koinViewModel(key = key) {
        // The editor model gets a null first argument, followed by the request's parent id (null
        // for a top-level category) and its kind.
        parametersOf(null, request.parent, request.kind)
    }
    val state by model.state.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    LaunchedEffect(model) { model.messages.collect { snackbarHostState.showSnackbar(it) } }
    // When the editor reports it has closed, onDismiss clears sheetRequest and this composable
    // leaves composition.
    LaunchedEffect(model) { model.closed.collect { onDismiss() } }
    // Partial expansion is skipped, so the sheet opens fully expanded and a single swipe dismisses
    // it.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val colors = MonetaTheme.colors
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = MtShapes.sheet,
        containerColor = colors.surfaceContainerLow,
        scrimColor = colors.scrim,
    ) {
        DialogSystemBars()
        Text(
            text = if (request.parent == null) "Новая категория" else "Новая подкатегория",
            style = MonetaTheme.typography.titleLarge,
            modifier =
                Modifier.padding(
                    horizontal = Spacing.space4,
                    vertical = Spacing.space2,
                ),
        )
        // Until the editor state is Ready, only the title and the snackbar host are shown. The
        // explicit cast is needed because state is a delegated property, which Kotlin cannot
        // smart-cast.
        if (state is CategoryEditorState.Ready) {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                CategoryFormContent(state = state as CategoryEditorState.Ready, viewModel = model)
                Box(Modifier.height(24.dp))
            }
        }
        SnackbarHost(snackbarHostState)
    }
}

/**
 * Dialog for creating a tag (request.tag is null) or editing one. Only an existing tag gets the
 * hide/show and delete buttons.
 */
@Composable
private fun TagDialog(
    request: TagDialogRequest,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
    onToggleArchived: (TagEntry) -> Unit,
    onDelete: (TagEntry) -> Unit,
) {
    val tag = request.tag
    // The text field starts from the tag's current name, or empty for a new tag. Because the
    // dialog leaves composition whenever the request is cleared, each opening starts from these
    // values again.
    var name by remember { mutableStateOf(tag?.name ?: "") }
    val colors = MonetaTheme.colors
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            MtButton(
                text = if (tag == null) "Создать" else "Сохранить",
                variant = ButtonVariant.Text,
                onClick = { onSave(name) },
            )
        },
        dismissButton = {
            MtButton(text = "Отмена", variant = ButtonVariant.Text, onClick = onDismiss)
        },
        title = { Text(if (tag == null) "Новая метка" else "Метка") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Spacing.space2)) {
                // Edits stay local to the dialog. Nothing reaches the model until the confirm
                // button passes the current text to onSave, and cancel drops them.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Название") },
                    singleLine = true,
                )
                if (tag == null) {
                    Text(
                        text = "Цвет метки подберётся сам.",
                        color = colors.onSurfaceVariant,
                        style = MonetaTheme.typography.bodySmall,
                    )
                } else {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The label follows the tag's current archived flag: archived tags offer
                        // "Показать" and active tags offer "Скрыть". The click passes the tag as
                        // captured when the dialog opened.
                        MtButton(
                            text = if (tag.archived) "Показать" else "Скрыть",
                            variant = ButtonVariant.Text,
                            onClick = { onToggleArchived(tag) },
                        )
                        MtButton(
                            text = "Удалить",
                            variant = ButtonVariant.Text,
                            onClick = { onDelete(tag) },
                            contentColor = colors.error,
                        )
                    }
                }
            }
        },
    )
}
