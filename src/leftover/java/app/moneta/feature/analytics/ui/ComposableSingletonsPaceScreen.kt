package app.moneta.feature.analytics.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Сноска, когда бюджет на текущий месяц ещё не начат.
 */
internal val paceBudgetNotStartedInfo: @Composable LazyItemScope.() -> Unit = {
    OverviewInfoNote(
        message = "Бюджет на этот месяц не начат — темпа конверта нет.",
        modifier = Modifier.padding(top = 8.dp),
    )
}

/**
 * Сноска о том, когда появится темп по конвертам.
 */
internal val paceTempInfo: @Composable LazyItemScope.() -> Unit = {
    OverviewInfoNote(
        message = "Бюджет на этот месяц не начат — темп по конвертам появится с первого месяца бюджета.",
    )
}
