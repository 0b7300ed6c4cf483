package app.moneta.feature.analytics.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Сноска, когда нет категорий со стабильным ростом или падением за 6 месяцев.
 */
internal val trendsInfoNote: @Composable LazyItemScope.() -> Unit = {
    OverviewInfoNote(
        message = "Ни одна категория не растёт и не падает стабильно последние 6 месяцев.",
        modifier = Modifier.padding(top = 8.dp),
    )
}

/**
 * Подпись пункта «Все категории».
 */
internal val trendsAllCategoriesText: @Composable () -> Unit = {
    Text(
        text = "Все категории",
    )
}
