/*
 * Design-system buttons built on Compose. MtButton turns a ButtonVariant into theme colors,
 * padding and height, then hands them to a Material 3 Button. MtFab and MtExtendedFab draw their
 * own primary-colored surface with a shadow, a clip and a clickable that carries the button role.
 * All colors are read from MonetaTheme during composition, and icons are looked up by name through
 * MtIcon.
 */
package app.moneta.core.designsystem.component

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.Elevation
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.Spacing

/**
 * Visual style of [MtButton].
 */
enum class ButtonVariant { Filled, Tonal, Outlined, Text, Planned }

@Composable
fun MtButton(
	text: String,
	onClick: () -> Unit,
	modifier: Modifier = Modifier,
	variant: ButtonVariant = ButtonVariant.Filled,
	icon: String? = null,
	enabled: Boolean = true,
	contentColor: Color = Color.Unspecified,
) {
	val colors = MonetaTheme.colors

	// Outlined and Text share the same transparent container; they differ only in the border added
	// below and in horizontal padding.
	val (containerColor, contentColorDefault) = when (variant) {
		ButtonVariant.Filled -> colors.primary to colors.onPrimary
		ButtonVariant.Tonal -> colors.secondaryContainer to colors.onSecondaryContainer
		ButtonVariant.Outlined, ButtonVariant.Text -> Color.Transparent to colors.primary
		ButtonVariant.Planned -> colors.tertiary to colors.onTertiary
	}
	// A custom content color only applies to the transparent variants.
	val finalContentColor = if (contentColor == Color.Unspecified ||
		(variant != ButtonVariant.Text && variant != ButtonVariant.Outlined)
	) contentColorDefault else contentColor

	val minHeight = 40.dp
	// Text gets space3, Planned gets 14.dp, and Filled, Tonal and Outlined get space6.
	val horizontalPadding = if (variant == ButtonVariant.Text) Spacing.space3
		else if (variant == ButtonVariant.Planned) 14.dp else Spacing.space6
	// Planned is the only variant whose height differs from the 40.dp used by the others.
	val height = if (variant == ButtonVariant.Planned) 32.dp else minHeight

	// The same value is applied as a fixed height and as the minimum height, so a Planned button
	// ends up 32.dp tall.
	val m3Modifier = modifier
		.height(height)
		.defaultMinSize(minWidth = 1.dp, minHeight = height)

	// Transparent variants stay transparent when disabled; filled ones fade to onSurface at 12%
	// alpha.
	val disabledContainer = if (containerColor == Color.Transparent) Color.Transparent
		else colors.onSurface.copy(alpha = 0.12f)
	val disabledContent = colors.onSurface.copy(alpha = 0.38f)

	// Only Outlined gets a stroke: outline color when enabled, onSurface at 12% when disabled.
	val border = if (variant == ButtonVariant.Outlined)
		BorderStroke(1.dp, if (enabled) colors.outline else colors.onSurface.copy(alpha = 0.12f))
		else null

	Button(
		onClick = onClick,
		modifier = m3Modifier,
		enabled = enabled,
		shape = MtShapes.full,
		colors = ButtonDefaults.buttonColors(
			containerColor = containerColor,
			contentColor = finalContentColor,
			disabledContainerColor = disabledContainer,
			disabledContentColor = disabledContent,
		),
		border = border,
		contentPadding = PaddingValues(horizontal = horizontalPadding),
	) {
		// spacedBy only inserts space between children, so a button without an icon has no leading
		// gap.
		Row(
			horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
			verticalAlignment = Alignment.CenterVertically,
		) {
			if (icon != null) {
				MtIcon(name = icon, size = 18.dp)
			}
			// maxLines = 1 keeps the label on a single line.
			Text(text = text, maxLines = 1, style = MonetaTheme.typography.labelLarge)
		}
	}
}

@Composable
fun MtFab(
	onClick: () -> Unit,
	contentDescription: String?,
	modifier: Modifier = Modifier,
	icon: String = "add",
) {
	// A fixed 56.dp square; shadow comes before clip so the elevation is drawn outside the clipped
	// shape.
	Box(
		modifier = modifier
			.size(56.dp)
			.shadow(Elevation.level3, MtShapes.lg)
			.clip(MtShapes.lg)
			.background(MonetaTheme.colors.primary)
			.clickable(role = Role.Button, onClick = onClick),
		contentAlignment = Alignment.Center,
	) {
		// A null contentDescription is passed through unchanged to MtIcon.
		MtIcon(
			name = icon,
			contentDescription = contentDescription,
			tint = MonetaTheme.colors.onPrimary,
		)
	}
}

@Composable
fun MtExtendedFab(
	text: String,
	onClick: () -> Unit,
	modifier: Modifier = Modifier,
	icon: String = "add",
) {
	Row(
		modifier = modifier
			.height(56.dp)
			.shadow(Elevation.level3, MtShapes.lg)
			.clip(MtShapes.lg)
			.background(MonetaTheme.colors.primary)
			.clickable(role = Role.Button, onClick = onClick)
			.padding(start = Spacing.space4, end = 20.dp),
		verticalAlignment = Alignment.CenterVertically,
		horizontalArrangement = Arrangement.spacedBy(Spacing.space3, Alignment.CenterHorizontally),
	) {
		// No contentDescription is given here because the visible Text next to it labels the
		// button.
		MtIcon(name = icon, tint = MonetaTheme.colors.onPrimary)
		Text(
			text = text,
			style = MonetaTheme.typography.labelLarge,
			color = MonetaTheme.colors.onPrimary,
		)
	}
}
