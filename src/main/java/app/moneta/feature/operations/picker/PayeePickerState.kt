package app.moneta.feature.operations.picker

import app.moneta.feature.operations.picker.logic.PayeeItem
import kotlinx.datetime.LocalDate

/**
 * UI-состояние пикера контрагента.
 *
 * [today] — сегодня, от которого считаются «недавние»; null до первой загрузки.
 */
data class PayeePickerState(
    val isLoading: Boolean = true,
    val query: String = "",
    val today: LocalDate? = null,
    val isSearch: Boolean = false,
    val items: List<PayeeItem> = emptyList(),
    /** Конкретное имя для явного действия «создать»; null, если создание недоступно. */
    val createName: String? = null,
)
