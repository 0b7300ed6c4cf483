/*
 * Holds two fixed lazy-list item lambdas for the history screen: a header row and a bottom spacer.
 */
package app.moneta.feature.currency.history

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.moneta.core.designsystem.component.ListHeader

internal object CurrencyHistoryScreenParts {
    /**
     * The header label is a constant string, so every composition shows the same text.
     */
    val yearHeader: @Composable LazyItemScope.() -> Unit = {
        ListHeader("\u0417\u0430 \u0433\u043e\u0434")
    }

    /**
     * This item is empty and has a fixed height of 88dp.
     */
    val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(88.dp))
    }
}
