package app.moneta.feature.analytics.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Пустое состояние сравнения, пока нет расходов.
 */
internal val compareEmptyNote: @Composable LazyItemScope.() -> Unit = {
    CenteredNote(
        icon = "bar_chart",
        title = "Пока не с чем сравнивать",
        message = "Здесь появится сравнение, когда будут расходы.",
    )
}

/**
 * Заголовок группы «больше обычного» со стрелкой вверх.
 */
internal val compareAboveHeader: @Composable LazyItemScope.() -> Unit = {
    ReportSectionHeader(
        title = "Больше обычного",
        icon = "arrow_upward",
    )
}

/** Заголовок группы «меньше обычного» со стрелкой вниз. */
internal val compareBelowHeader: @Composable LazyItemScope.() -> Unit = {
    ReportSectionHeader(
        title = "Меньше обычного",
        icon = "arrow_downward",
    )
}
