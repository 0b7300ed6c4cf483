package app.moneta.core.designsystem.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.CategoryColor
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes

@Composable
private fun CategoryButton(
    name: String,
    icon: String,
    color: CategoryColor,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = MonetaTheme.colors
    // With selectable, onClick also fires when this entry is already selected. Role.RadioButton
    // makes accessibility services treat it as one choice in a group.
    Column(
        modifier = modifier.selectable(
            selected = selected,
            onClick = onClick,
            role = Role.RadioButton,
            enabled = true,
        ),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val ringColor = c.primary
        val ringModifier = if (selected) {
            Modifier.drawBehind {
                // The selection ring is drawn 3dp outside the avatar's edge.
                val avatarRadius = (size.minDimension / 2f) + 3.dp.toPx()
                // The stroke is centred on the radius, so a 48dp avatar gives a 27dp radius and a
                // ring from 26dp to 28dp. That is 2–4dp past the edge, outside the layout bounds,
                // and it shows only if no parent clips it.
                drawCircle(
                    color = ringColor,
                    radius = avatarRadius,
                    center = Offset(size.width / 2f, size.height / 2f),
                    style = Stroke(width = 2.dp.toPx()),
                )
            }
        } else {
            Modifier
        }
        CategoryAvatar(icon, color, ringModifier, 48.dp)
        CategoryLabel(name, selected)
    }
}

@Composable
private fun MoreCategoryButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = MonetaTheme.colors
    Column(
        modifier = modifier
            .clip(MtShapes.sm)
            .clickable(role = Role.Button, onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .dashedBorder(width = 1.5.dp, color = c.outline, shape = MtShapes.full),
            contentAlignment = Alignment.Center,
        ) {
            MtIcon("more_horiz", tint = c.onSurfaceVariant)
        }
        CategoryLabel(label, selected = false)
    }
}

@Composable
private fun CategoryLabel(text: String, selected: Boolean) {
    Text(
        text = text,
        style = MonetaTheme.typography.labelMedium.copy(
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
        ),
        color = if (selected) MonetaTheme.colors.onSurface else MonetaTheme.colors.onSurfaceVariant,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
