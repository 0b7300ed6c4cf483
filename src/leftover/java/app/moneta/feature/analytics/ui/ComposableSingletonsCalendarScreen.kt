package app.moneta.feature.analytics.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Пустое состояние календаря расходов, показывается в item { } списка.
 */
internal val calendarEmptyNote: @Composable LazyItemScope.() -> Unit = {
    CenteredNote(
        icon = "calendar_month",
        title = "Расходов пока нет",
        message = "Календарь покажет, в какие дни уходит больше денег.",
    )
}
