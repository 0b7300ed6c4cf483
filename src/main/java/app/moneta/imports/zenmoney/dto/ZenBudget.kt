package app.moneta.imports.zenmoney.dto

import kotlinx.serialization.Serializable

/**
 * A ZenMoney budget entry. Only [date] is required; [tag] may be `null`.
 */
@Serializable
public data class ZenBudget(
    val tag: String? = null,
    val date: String,
    val income: ZenAmount? = null,
    val outcome: ZenAmount? = null,
    val changed: Long = 0L,
)
