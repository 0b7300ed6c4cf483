package app.moneta.feature.accounts.logic

import app.moneta.core.model.account.AccountInput

/**
 * Результат проверки [AccountForm]: либо готовый [AccountInput], либо
 * все найденные ошибки сразу.
 */
sealed interface AccountFormResult {
    data class Valid(val input: AccountInput) : AccountFormResult

    /**
     * validate never returns an empty list here. Errors keep their detection order.
     */
    data class Invalid(val errors: List<AccountFormError>) : AccountFormResult
}
