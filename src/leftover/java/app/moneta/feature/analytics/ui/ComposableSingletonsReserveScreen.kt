/*
 * Defines two fixed lambdas that a lazy list can place as items: a header with a short note on
 * which accounts count toward savings, and a text for when no off-budget accounts exist. Both take
 * their typography and colors from MonetaTheme, so they follow the current theme.
 */
package app.moneta.feature.analytics.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import app.moneta.core.designsystem.theme.MonetaTheme

/** Заголовок выбора счетов для запаса с пояснением. */
internal val reserveColumnContent: @Composable LazyItemScope.() -> Unit = {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // The enclosing Column keeps this header and the note below it 2 dp apart.
        ReportSectionHeader(title = "Учитывать в сбережениях")
        // Uses bodySmall with onSurfaceVariant, the same muted footnote style as the other
        // screens' notes.
        Text(
            text = "Только счета вне бюджета. Бюджетные счета — оборотные деньги на текущие траты, в запас не входят.",
            style = MonetaTheme.typography.bodySmall,
            color = MonetaTheme.colors.onSurfaceVariant,
        )
    }
}

/** Пустое состояние: счетов вне бюджета нет. */
internal val reserveNoAccountsText: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "Счетов вне бюджета пока нет — запасу не из чего складываться.",
        style = MonetaTheme.typography.bodyMedium,
        color = MonetaTheme.colors.onSurfaceVariant,
    )
}
