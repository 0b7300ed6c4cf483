/*
 * Holds fixed composable lambdas for the debt person screen: lazy-list items for a trailing
 * spacer, a history header and an info plate about how debts move between envelopes, plus a rename
 * label. Each is a stored val, so every read returns the same lambda instance.
 */
package app.moneta.feature.debts.person

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.moneta.core.designsystem.component.ListHeader
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.feature.debts.InfoPlate

internal object `ComposableSingletons$DebtPersonScreenKt` {
  // Bottom spacer of the history list
  val `lambda$383110815`: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(88.dp))
  }

  val `lambda$-1812723364`: @Composable LazyItemScope.() -> Unit = {
    ListHeader(title = "История", trailingText = "сальдо")
  }

  /**
   * Uses equal space4 padding on both axes, so the plate is inset like a card.
   */
  val `lambda$1762896128`: @Composable LazyItemScope.() -> Unit = {
    InfoPlate(text = "Выданный долг — расход из конверта, по умолчанию «Без категории». Возврат и взятый долг приходят в «Свободные».",
        modifier = Modifier.padding(horizontal
        = Spacing.space4, vertical = Spacing.space4))
  }

  /**
   * Has no LazyItemScope receiver, so it can be placed outside a lazy list.
   */
  val `lambda$-279452576`: @Composable () -> Unit = {
    Text(text = "Переименовать")
  }
}
