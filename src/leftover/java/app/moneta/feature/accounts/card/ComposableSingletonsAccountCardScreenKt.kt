/*
 * Holds composable lambdas for a budget recalculation confirmation's title and text, plus an 88 dp
 * empty box that pads the end of a lazy list. The fields are @JvmField, so callers read each
 * stored lambda directly without a getter.
 */
package app.moneta.feature.accounts.card

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * As an object, each lambda is built once and shared by every caller.
 */
internal object ComposableSingletonsAccountCardScreenKt {
    /** Заголовок подтверждения пересчёта бюджета. */
    @JvmField
    val recalcConfirmTitle: @Composable () -> Unit = {
        Text("Пересчитать бюджет?")
    }

    /** Текст подтверждения пересчёта бюджета. */
    @JvmField
    val recalcConfirmText: @Composable () -> Unit = {
        Text("У счёта есть операции — бюджет прошлых месяцев пересчитается.")
    }

    /** Отступ в конце списка. */
    @JvmField
    val listBottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Box(Modifier.height(88.dp))
    }
}
