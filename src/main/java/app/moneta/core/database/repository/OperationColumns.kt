/*
 * Holds operation details flattened into column-shaped values, in the form validateDetails reads
 * from toColumns.
 */
package app.moneta.core.database.repository

/**
 * The conversion fields default to null, so operations without an original amount can omit them.
 */
internal data class OperationColumns(
    val kind: String,
    val outcomeAccountId: String?,
    val outcomeAmount: Long?,
    val incomeAccountId: String?,
    val incomeAmount: Long?,
    val categoryId: String?,
    val payeeId: String?,
    val originalAmount: Long? = null,
    val originalCurrency: String? = null,
    val conversionSource: String? = null,
)
