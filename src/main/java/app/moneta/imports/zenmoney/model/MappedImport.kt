package app.moneta.imports.zenmoney.model

import app.moneta.core.model.money.CurrencyCode
import kotlinx.datetime.LocalDate

/**
 * Result of mapping one import. Only staleAllocations has a default, so every other list must be
 * passed explicitly, even when empty. mainCurrency and firstOperationDate may be null.
 */
data class MappedImport(
    val mainCurrency: CurrencyCode?,
    val accounts: List<MappedAccount>,
    /** zenIds долговых счетов. */
    val debtAccountIds: Set<String>,
    val categories: List<MappedCategory>,
    val labels: List<MappedLabel>,
    val payees: List<MappedPayee>,
    val operations: List<MappedOperation>,
    val deletedOperations: List<MappedDeletedOperation>,
    /** Переносимые распределения по целям. */
    val allocations: List<MappedAllocation>,
    /** Устаревшие распределения, которые не переносятся. */
    val staleAllocations: List<StaleAllocation> = emptyList(),
    val recurring: List<MappedRecurring>,
    /** Дата первой операции выписки. */
    val firstOperationDate: LocalDate?,
    /** То, что не перенесено. */
    val skips: List<MappedSkip>,
    /** Предупреждения импорта. */
    val warnings: List<ImportWarning>,
)
