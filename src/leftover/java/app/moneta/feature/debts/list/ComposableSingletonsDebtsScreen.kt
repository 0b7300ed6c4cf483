/*
 * Holds two fixed item bodies for the debts list: an explanation of the balance and a spacer at
 * the end of the list. As stateless lambdas kept in an object, they are the same instances every
 * time the list adds them as items.
 */
package app.moneta.feature.debts.list

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.feature.debts.InfoPlate

/** Элементы списка экрана «Долги». */
internal object ComposableSingletonsDebtsScreen {
    /**
     * The info plate explains the balance text and has equal space4 padding horizontally and
     * vertically.
     */
    val infoPlateItem: @Composable LazyItemScope.() -> Unit = {
        InfoPlate(
            text = "Сальдо — сумма долговых операций с человеком: дал, взял, вернули. Долг в другой валюте показывается в ней.",
            modifier = Modifier.padding(
                horizontal = Spacing.space4,
                vertical = Spacing.space4,
            ),
        )
    }

    // Нижний отступ в конце списка.
    val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(88.dp))
    }
}
