package app.moneta.feature.operations.recurring

import app.moneta.feature.operations.recurring.logic.RecurringFormState
import kotlinx.datetime.LocalDate

/**
 * UI-состояние экрана формы регулярной операции.
 */
sealed interface RecurringFormUiState {
    /** Данные формы ещё загружаются. */
    data object Loading : RecurringFormUiState

    /** Редактируемое правило не найдено. */
    data object NotFound : RecurringFormUiState

    /**
     * Данные формы загружены.
     * - [form] — текущее состояние формы;
     * - [data] — данные для полей формы;
     * - [isEdit] / [title] — режим редактирования и заголовок экрана;
     * - [today] — текущая дата;
     * - [keypadVisible] — видимость клавиатуры.
     */
    data class Ready(
        val form: RecurringFormState,
        val data: RuleFormData,
        val isEdit: Boolean,
        val title: String,
        val today: LocalDate,
        val keypadVisible: Boolean,
    ) : RecurringFormUiState
}
