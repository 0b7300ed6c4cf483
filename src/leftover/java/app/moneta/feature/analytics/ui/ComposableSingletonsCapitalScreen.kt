package app.moneta.feature.analytics.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.moneta.core.designsystem.theme.MonetaTheme

/**
 * Заголовок секции состава капитала.
 */
internal val capitalSectionHeader: @Composable LazyItemScope.() -> Unit = {
    ReportSectionHeader(
        title = "Из чего сейчас",
    )
}

/**
 * Сноска о пересчёте валюты и учёте кредитов.
 */
internal val capitalNoteText: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "Валюта — по курсу ЦБ на конец каждого месяца, прошлое задним числом не пересчитывается. Кредиты вычитаются.",
        style = MonetaTheme.typography.bodySmall,
        color = MonetaTheme.colors.onSurfaceVariant,
        modifier = Modifier.padding(top = 4.dp),
    )
}
