package app.moneta.feature.analytics.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.moneta.core.designsystem.theme.MonetaTheme

/**
 * Пустое состояние списка категорий за период.
 */
internal val categoriesEmptyInfo: @Composable LazyItemScope.() -> Unit = {
    OverviewInfoNote(
        message = "Расходов за период нет.",
        modifier = Modifier.padding(vertical = 8.dp),
    )
}

/**
 * Сноска о том, какие операции учитываются в расходах по категориям.
 */
internal val categoriesBudgetNote: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "Только бюджетные счета, как в конвертах. Переводы между своими счетами не считаются, возвраты уменьшают расход категории. Суммы в других валютах пересчитаны в основную валюту по курсу ЦБ на день операции.",
        style = MonetaTheme.typography.bodySmall,
        color = MonetaTheme.colors.onSurfaceVariant,
        modifier = Modifier.padding(top = 8.dp),
    )
}
