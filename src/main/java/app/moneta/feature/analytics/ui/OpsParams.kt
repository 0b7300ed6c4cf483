package app.moneta.feature.analytics.ui

import app.moneta.core.analytics.AnalyticsPeriod
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.payee.PayeeId
import app.moneta.core.model.tag.TagId
import kotlinx.datetime.LocalDate

/** Фильтр экрана «Операции». */
data class OpsParams(
    val categoryId: CategoryId? = null,
    val includeSubcategories: Boolean = true,
    val tagId: TagId? = null,
    val accountId: AccountId? = null,
    val payeeId: PayeeId? = null,
    /** Однодневный период. */
    val date: LocalDate? = null,
    /** Явно заданный период. */
    val range: AnalyticsPeriod? = null,
    /** Снимок = вся доступная история. */
    val allHistory: Boolean = false,
)
