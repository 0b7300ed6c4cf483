/*
 * Draws a full-width, 64dp-tall row holding a back button, a single-line title that takes the
 * leftover width, and an optional trailing slot filled by the caller.
 */
package app.moneta.feature.currency.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.Spacing

/** Шапка экрана: кнопка «назад», заголовок, опционально действие справа. */
@Composable
fun CurrencyTopBar(
  title: String,
  onBack: () -> Unit,
  modifier: Modifier = Modifier,
  action: (@Composable () -> Unit)? = null,
) {
  // The caller's modifier comes first in the chain, and the fixed width, height and horizontal
  // padding are added after it.
  Row(
    modifier = modifier.fillMaxWidth().height(64.dp).padding(horizontal = Spacing.space1),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Tapping the 48dp button only calls onBack; this bar does no navigation itself.
    IconButton(onClick = onBack, modifier = Modifier.size(48.dp)) {
      MtIcon(name = "arrow_back", tint = MonetaTheme.colors.onSurface, contentDescription = "Назад")
    }
    // weight(1f) measures the title after the button and action, so a long title is cut with an
    // ellipsis instead of pushing the action off screen.
    Text(
      text = title,
      style = MonetaTheme.typography.titleLarge,
      color = MonetaTheme.colors.onSurface,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
      modifier = Modifier.weight(1f).padding(start = Spacing.space1),
    )
    // With a null action nothing is drawn at the end, and the weighted title fills that space.
    if (action != null) action()
  }
}
