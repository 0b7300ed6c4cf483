/*
 * Holds a list-header lambda in an object, so one instance is created once and reused each time it
 * is read.
 */
package app.moneta.feature.currency.rates

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.moneta.core.designsystem.component.ListHeader

/** Singleton composable lambdas for CurrencyRatesScreen. */
internal object CurrencyRatesScreenParts {
  /**
   * Runs as a lazy-list item body and shows a fixed Russian title.
   */
  val ratesHeader: @Composable LazyItemScope.() -> Unit = {
    ListHeader(title = "Курс к драму")
  }
}
