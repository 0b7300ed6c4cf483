/*
 * Draws money amounts as single-line text, with the sign and color picked from an AmountKind.
 * Amount formats the money through formatAmount with a sign from the private sign extension. It
 * uses the kind's theme color unless the caller passed one, and for the two planned kinds it puts
 * an event_repeat icon before the text. SecondaryAmount builds its string with secondaryAmountText
 * and draws it small in the onSurfaceVariant color. Both end in AmountText, which swaps in
 * currency glyphs.
 */
package app.moneta.core.designsystem.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.moneta.core.designsystem.format.AmountSign
import app.moneta.core.designsystem.format.formatAmount
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.withCurrencyGlyphs
import app.moneta.core.model.money.Money

@Composable
fun Amount(
  money: Money,
  kind: AmountKind,
  modifier: Modifier = Modifier,
  style: TextStyle = MonetaTheme.amountTypography.medium,
  color: Color = Color.Unspecified,
) {
  val formatted = formatAmount(money, kind.sign(money))
  // Color.Unspecified means "no override": only then does the kind's color apply, so any real
  // color the caller passes wins.
  val resolvedColor = if (color == Color.Unspecified) kind.color(money) else color
  // For planned kinds the modifier goes on the Row, so it covers the icon and the text together;
  // other kinds pass it straight to the text.
  if (kind == AmountKind.PlannedExpense || kind == AmountKind.PlannedIncome) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
      MtIcon("event_repeat", contentDescription = null, size = 18.dp, tint = resolvedColor)
      AmountText(formatted, style, resolvedColor)
    }
  } else {
    AmountText(formatted, style, resolvedColor, modifier)
  }
}

@Composable
fun SecondaryAmount(
  money: Money,
  modifier: Modifier = Modifier,
  prefix: String = "≈",
) {
  AmountText(secondaryAmountText(money, prefix), MonetaTheme.amountTypography.small, MonetaTheme.colors.onSurfaceVariant, modifier)
}

/**
 * Whole units are used only with the default "≈" prefix; any other prefix passes wholeUnits =
 * false. The prefix and amount are joined by a single space.
 */
internal fun secondaryAmountText(money: Money, prefix: String): String =
  listOf(prefix, formatAmount(money, AmountSign.Auto, wholeUnits = prefix == "≈")).joinToString(" ")

@Composable
fun AmountText(text: String, style: TextStyle, color: Color, modifier: Modifier = Modifier) {
  // One line, no soft wrap and Clip cut a long amount off at the edge instead of wrapping it or
  // adding an ellipsis.
  Text(
    text = text.withCurrencyGlyphs(),
    modifier = modifier,
    style = style,
    color = color,
    maxLines = 1,
    overflow = TextOverflow.Clip,
    softWrap = false,
  )
}

private fun AmountKind.sign(money: Money): AmountSign = when {
  // This check comes first, so a negative Expense of -500 minor units gets Auto, not Minus; a
  // non-negative Transfer falls through to None.
  this == AmountKind.Balance || money.amountMinor < 0 -> AmountSign.Auto
  this == AmountKind.Expense || this == AmountKind.PlannedExpense -> AmountSign.Minus
  this == AmountKind.Income || this == AmountKind.PlannedIncome -> AmountSign.Plus
  else -> AmountSign.None
}

@Composable
private fun AmountKind.color(money: Money): Color = when (this) {
  AmountKind.Expense -> MonetaTheme.extendedColors.amountExpense
  AmountKind.Income -> MonetaTheme.extendedColors.amountIncome
  AmountKind.Transfer -> MonetaTheme.extendedColors.amountTransfer
  AmountKind.PlannedExpense, AmountKind.PlannedIncome -> MonetaTheme.extendedColors.planned
  // Only Balance looks at the amount: below zero it uses the error color, and zero or above uses
  // onSurface.
  AmountKind.Balance -> if (money.amountMinor < 0) MonetaTheme.colors.error else MonetaTheme.colors.onSurface
}
