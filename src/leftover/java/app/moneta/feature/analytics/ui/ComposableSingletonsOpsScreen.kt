package app.moneta.feature.analytics.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.moneta.core.designsystem.theme.MonetaTheme

/**
 * Пустое состояние списка операций по выбранным фильтрам.
 */
internal val opsEmptyNote: @Composable LazyItemScope.() -> Unit = {
    CenteredNote(
        icon = "filter_alt_off",
        title = "Операций нет",
        message = "В этой выборке ничего нет. Снимите один из фильтров выше.",
    )
}

/**
 * Сноска о переводах между счетами в списке операций.
 */
internal val opsTransferNote: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "Перевод между бюджетными счетами в расход не входит — показан серым для полноты. Перевод на счёт вне бюджета (вклад) считался бы расходом.",
        style = MonetaTheme.typography.bodySmall,
        color = MonetaTheme.colors.onSurfaceVariant,
        modifier = Modifier.padding(
            horizontal = 16.dp,
            vertical = 8.dp,
        ),
    )
}
