/*
 * Draws floating action button menus pinned to the bottom-end corner of a parent Box, with the
 * open state owned by the caller through expanded and onExpandedChange. While a menu is open, a
 * full-size DismissLayer catches taps outside the buttons, and FabMenuColumn stacks the item
 * buttons above the trigger. Each item click first reports false and then runs that item's own
 * action. MtFabMenu swaps its single trigger for a close button while open. MtFabStack keeps an
 * extended main button and shows a small toggle only when items exist.
 */
package app.moneta.core.designsystem.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.Elevation
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes

/**
 * Single-action FAB that toggles [items] upwards. While expanded, the trigger is replaced by a close button.
 */
@Composable
fun BoxScope.MtFabMenu(
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    items: List<FabMenuItem>,
    modifier: Modifier = Modifier,
    icon: String = "add",
    contentDescription: String? = "Добавить",
) {
    // DismissLayer is emitted before the Column, so the buttons sit above it in the Box and
    // receive their own taps first; only taps outside them reach the layer.
    if (expanded) DismissLayer { onExpandedChange(false) }
    Column(
        modifier = modifier
            .align(Alignment.BottomEnd)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.End,
    ) {
        if (expanded) {
            FabMenuColumn(items = items, onExpandedChange = onExpandedChange)
            // The close button comes after the column, so it takes the trigger's bottom slot;
            // Arrangement.Top adds no gap, hence the explicit 12dp top padding.
            FabMenuClose(Modifier.padding(top = 12.dp)) { onExpandedChange(false) }
        } else {
            MtFab(
                onClick = { onExpandedChange(true) },
                contentDescription = contentDescription,
                icon = icon,
            )
        }
    }
}

/**
 * Extended main FAB + small "ещё действия" FAB. Tapping the small FAB opens the menu column above;
 * pressing the main FAB closes the menu and runs [onMain].
 */
@Composable
fun BoxScope.MtFabStack(
    mainText: String,
    mainIcon: String,
    onMain: () -> Unit,
    items: List<FabMenuItem>,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // An empty list counts as closed even when expanded is true, so no dismiss layer or empty
    // column appears; for example, expanded=true with no items gives menuOpen=false.
    val menuOpen = expanded && items.isNotEmpty()
    if (menuOpen) DismissLayer { onExpandedChange(false) }
    Column(
        modifier = modifier
            .align(Alignment.BottomEnd)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.End,
    ) {
        if (menuOpen) FabMenuColumn(items = items, onExpandedChange = onExpandedChange)
        if (items.isNotEmpty()) {
            // The toggle inverts menuOpen, not expanded, so it requests true when the menu is
            // shown closed and false when it is shown open.
            MtSmallFab(
                icon = if (menuOpen) "close" else "more_vert",
                contentDescription = if (menuOpen) "Закрыть" else "Ещё действия",
                onClick = { onExpandedChange(!menuOpen) },
            )
        }
        MtExtendedFab(
            text = mainText,
            onClick = {
                if (menuOpen) onExpandedChange(false)
                onMain()
            },
            icon = mainIcon,
        )
    }
}

// a11y: the whole overlay is one click target labelled "Закрыть меню".
@Composable
private fun BoxScope.DismissLayer(onDismiss: () -> Unit) {
    // matchParentSize covers the parent Box without changing its measured size, and the null
    // indication keeps a tap on this large area from showing a ripple.
    Box(
        Modifier
            .matchParentSize()
            .semantics { contentDescription = "Закрыть меню" }
            .clickable(interactionSource = null, indication = null, onClick = onDismiss),
    )
}

@Composable
private fun FabMenuColumn(items: List<FabMenuItem>, onExpandedChange: (Boolean) -> Unit) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.End,
    ) {
        // Items are laid out top to bottom in list order, so the first item ends up furthest from
        // the trigger.
        items.forEach { item ->
            FabMenuItemButton(item) {
                // Collapsing comes before item.onClick, so an action that calls
                // onExpandedChange(true) issues the last state change.
                onExpandedChange(false)
                item.onClick()
            }
        }
    }
}

// a11y: role = Button is announced.
@Composable
private fun FabMenuItemButton(item: FabMenuItem, onClick: () -> Unit) {
    val colors = MonetaTheme.colors
    // The danger flag changes only the tint of the icon and text; the background stays
    // primaryContainer.
    val tint = if (item.danger) colors.error else colors.onPrimaryContainer
    // The shadow comes before the clip, so it is drawn outside the pill. The clickable comes after
    // the clip, so its ripple keeps the pill shape. The padding comes last, so the whole 56dp pill
    // stays tappable.
    Row(
        modifier = Modifier
            .height(56.dp)
            .shadow(Elevation.level3, MtShapes.full)
            .clip(MtShapes.full)
            .background(colors.primaryContainer)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(start = 20.dp, end = 24.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No contentDescription is passed here, and the Text beside the icon carries the item's
        // label.
        MtIcon(name = item.icon, tint = tint)
        Text(
            text = item.text,
            style = MonetaTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Medium),
            color = tint,
            maxLines = 1,
        )
    }
}

// a11y: the 56dp target is labelled "Закрыть".
@Composable
private fun FabMenuClose(modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The modifier order matches the item buttons: shadow, then clip, then background, then
    // clickable, which keeps the circle's shadow outside and its ripple inside.
    Box(
        modifier = modifier
            .size(56.dp)
            .shadow(Elevation.level3, MtShapes.full)
            .clip(MtShapes.full)
            .background(MonetaTheme.colors.primary)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        MtIcon(name = "close", contentDescription = "Закрыть", tint = MonetaTheme.colors.onPrimary)
    }
}

// ── Small FAB --------------------------------------------------------------------------------
// a11y: the whole 40dp button is one target labelled with [contentDescription].
@Composable
fun MtSmallFab(
    icon: String,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The button uses the md shape and a fixed 40dp size, so a caller's modifier can add to the
    // button but cannot enlarge its tap target past 40dp.
    Box(
        modifier = modifier
            .size(40.dp)
            .shadow(Elevation.level3, MtShapes.md)
            .clip(MtShapes.md)
            .background(MonetaTheme.colors.primaryContainer)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        MtIcon(name = icon, contentDescription = contentDescription, tint = MonetaTheme.colors.onPrimaryContainer)
    }
}
