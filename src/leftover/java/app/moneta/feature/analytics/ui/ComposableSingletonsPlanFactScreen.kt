package app.moneta.feature.analytics.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Пустое состояние плана и факта, пока бюджет не начат.
 */
internal val planFactEmptyNote: @Composable LazyItemScope.() -> Unit = {
    CenteredNote(
        icon = "account_balance_wallet",
        title = "Бюджет ещё не начат",
        message = "План и факт появятся, когда на вкладке «Бюджет» будут распределены деньги по конвертам.",
    )
}

/**
 * Заголовок секции остальных конвертов.
 */
internal val planFactOtherHeader: @Composable LazyItemScope.() -> Unit = {
    ReportSectionHeader(
        title = "Остальные конверты",
    )
}
