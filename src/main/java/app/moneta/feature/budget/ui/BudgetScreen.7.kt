package app.moneta.feature.budget.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.Spacing
import kotlinx.datetime.YearMonth

@Composable
private fun MonthHeader(
  month: YearMonth,
  onBack: (() -> Unit)?,
  onPrevious: () -> Unit,
  onNext: () -> Unit,
) {
  Row(
    modifier =
      Modifier
        .fillMaxWidth()
        .height(64.dp)
        .padding(start = if (onBack != null) Spacing.space1 else Spacing.space4, end = Spacing.space2),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(Spacing.space1),
  ) {
    // A null onBack hides the back button entirely rather than showing a disabled one.
    if (onBack != null) {
      IconButton(onClick = onBack) {
        Icon(MonetaIcons.BackArrow, contentDescription = "Назад")
      }
    }
    Text(
      text = "Бюджет",
      style = MonetaTheme.typography.headlineSmall,
      color = MonetaTheme.colors.onSurface,
      softWrap = false,
      maxLines = 1,
    )
    // Weighted children are measured after the title, so this Box takes only the leftover width
    // and pins the month controls to the right edge.
    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
      Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.space1)) {
        IconButton(onClick = onPrevious) { Icon(MonetaIcons.KeyboardArrowLeft, contentDescription = "Предыдущий месяц") }
        MonthChip(RuDates.title(month))
        IconButton(onClick = onNext) { Icon(MonetaIcons.KeyboardArrowRight, contentDescription = "Следующий месяц") }
      }
    }
  }
}

@Composable
fun MonthChip(label: String) {
  val colors = MonetaTheme.colors
  // The clip is applied before the background so the fill follows the rounded shape.
  Box(
    modifier =
      Modifier
        .height(32.dp)
        .clip(MtShapes.sm)
        .background(colors.secondaryContainer)
        .padding(horizontal = Spacing.space3),
    contentAlignment = Alignment.Center,
  ) {
    Text(
      text = label,
      style = MonetaTheme.typography.labelLarge,
      color = colors.onSecondaryContainer,
      softWrap = false,
      maxLines = 1,
    )
  }
}
