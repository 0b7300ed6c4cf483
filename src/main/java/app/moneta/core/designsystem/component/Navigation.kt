/*
 * Provides two selection controls: a pill-shaped row of text segments and a bottom navigation bar
 * of icon-and-label tabs. Both are stateless, so the caller keeps the selected index, gets the
 * tapped position through onSelect, and must pass the new index back for the highlight to move.
 * Each row is a selectableGroup and each entry is selectable, so accessibility services read them
 * as radio buttons or tabs. In both controls the chosen entry is filled with secondaryContainer.
 */
package app.moneta.core.designsystem.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.NavigationBarDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.Spacing

/**
 * Options share the width equally at a fixed 32dp height. A selectedIndex outside the list, such
 * as -1, highlights nothing, and an empty list draws an empty bordered pill.
 */
@Composable
fun MtSegmentedButton(
    options: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    showCheck: Boolean = true,
) {
    val colors = MonetaTheme.colors
    // Clipping the outer row to the full shape keeps a selected end segment's background inside
    // the rounded ends.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(32.dp)
            .clip(MtShapes.full)
            .border(1.dp, colors.outline, MtShapes.full)
            .selectableGroup(),
    ) {
        options.forEachIndexed { i, label ->
            if (i > 0) Box(Modifier.width(1.dp).fillMaxHeight().background(colors.outline))
            val selected = i == selectedIndex
            Row(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .background(if (selected) colors.secondaryContainer else Color.Transparent)
                    .selectable(selected = selected, onClick = { onSelect(i) }, role = Role.RadioButton)
                    .padding(horizontal = Spacing.space2),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Spacing.space1, Alignment.CenterHorizontally),
            ) {
                val fg = if (selected) colors.onSecondaryContainer else colors.onSurface
                // The check mark appears only on the selected segment and only when showCheck is
                // true; the centered spacedBy arrangement keeps icon and label grouped in the
                // middle.
                if (selected && showCheck) MtIcon("check", tint = fg, size = 16.dp)
                Text(
                    label,
                    style = MonetaTheme.typography.labelLarge.copy(fontSize = 13.sp, lineHeight = 18.sp),
                    color = fg,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Insets padding is applied before the height, so the bar's total height is the inset plus 80dp,
 * while the background also fills the inset area.
 */
@Composable
fun MtNavigationBar(
    items: List<NavItem>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    windowInsets: WindowInsets = NavigationBarDefaults.windowInsets,
) {
    val colors = MonetaTheme.colors
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.surfaceContainer)
            .windowInsetsPadding(windowInsets)
            .height(80.dp)
            .padding(top = Spacing.space3, bottom = Spacing.space4)
            .selectableGroup(),
    ) {
        // Each item gets its own position, so onSelect reports the index of the tab that was
        // tapped.
        items.forEachIndexed { i, item ->
            NavBarItem(item, selected = i == selectedIndex, onClick = { onSelect(i) })
        }
    }
}

/**
 * The RowScope receiver is what allows weight(1f), giving every tab an equal share of the bar's
 * width.
 */
@Composable
private fun RowScope.NavBarItem(
    item: NavItem,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val colors = MonetaTheme.colors
    Column(
        modifier = Modifier
            .weight(1f)
            .selectable(selected = selected, onClick = onClick, role = Role.Tab),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Spacing.space1),
    ) {
        // A 64 by 32dp pill sits behind the icon and turns transparent when the tab is not
        // selected.
        Box(
            modifier = Modifier
                .size(width = 64.dp, height = 32.dp)
                .clip(MtShapes.full)
                .background(if (selected) colors.secondaryContainer else Color.Transparent),
            contentAlignment = Alignment.Center,
        ) {
            // The selected tab passes filled = true and a tint that contrasts with the indicator
            // pill.
            MtIcon(
                item.icon,
                filled = selected,
                tint = if (selected) colors.onSecondaryContainer else colors.onSurfaceVariant,
            )
            if (item.badge) {
                // Centering and then offsetting by 8dp right and 8dp up puts an 8dp error-colored
                // dot toward the icon's upper-right, and declaring it after the icon draws it on
                // top.
                Box(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .offset(x = 8.dp, y = (-8).dp)
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(colors.error),
                )
            }
        }
        // Long labels stay on one line and are cut off, since no ellipsis overflow is set here.
        Text(
            item.label,
            style = MonetaTheme.typography.labelMedium.copy(
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            ),
            color = if (selected) colors.onSurface else colors.onSurfaceVariant,
            maxLines = 1,
        )
    }
}
