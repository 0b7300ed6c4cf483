package app.moneta.imports.zenmoney.mapper

/**
 * A transaction body reduced to its mapper-relevant fields, so regular and recurring entries
 * classify alike.
 */
class RawShape(
    val incomeAccount: String?,
    val outcomeAccount: String?,
    val income: String?,
    val outcome: String?,
    val incomeInstrument: Int?,
    val outcomeInstrument: Int?,
    val tags: List<String>,
    val merchant: String?,
    val payee: String?,
    val opIncome: String? = null,
    val opIncomeInstrument: Int? = null,
    val opOutcome: String? = null,
    val opOutcomeInstrument: Int? = null,
)
