package app.moneta.imports.zenmoney.mapper

import app.moneta.imports.zenmoney.dto.ZenAmount

/**
 * A transaction body reduced to its mapper-relevant fields, so regular and recurring entries
 * classify alike.
 */
class RawShape(
    val incomeAccount: String?,
    val outcomeAccount: String?,
    val income: ZenAmount?,
    val outcome: ZenAmount?,
    val incomeInstrument: Int?,
    val outcomeInstrument: Int?,
    val tags: List<String>,
    val merchant: String?,
    val payee: String?,
    val opIncome: ZenAmount? = null,
    val opIncomeInstrument: Int? = null,
    val opOutcome: ZenAmount? = null,
    val opOutcomeInstrument: Int? = null,
)
