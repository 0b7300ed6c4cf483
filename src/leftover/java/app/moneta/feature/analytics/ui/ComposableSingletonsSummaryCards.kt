package app.moneta.feature.analytics.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Вторая строка карточки, когда бюджет ещё не начат.
 */
internal val summarySecondaryText: @Composable ColumnScope.() -> Unit = {
    SecondaryText(text = "Бюджет ещё не начат — план и факт появятся с первого месяца бюджета")
}
