package app.moneta.feature.accounts.card

import app.moneta.core.designsystem.mapping.PlannedRowUi
import app.moneta.core.designsystem.mapping.PlannedSheetUi

import kotlinx.datetime.LocalDate

/**
 * Запланированная строка блока перспективы — одна на обе ветки (будущая
 * операция и вхождение по плану).
 */
sealed interface AccountPlannedRow {
    /** Ключ строки внутри блока. */
    val key: String

    /**
     * Дата строки. У будущей операции — её собственная дата, у вхождения —
     * дата вхождения.
     */
    val date: LocalDate

    /** Будущая операция: строка операции, подпись-дата и дата. */
    data class Future(val row: AccountOperationRow, val badge: String, override val date: LocalDate) :
        AccountPlannedRow {
        // В ключ идёт сам Uuid операции.
        override val key: String get() = "operation-${row.id.value}"
    }

    /** Регулярное вхождение по плану: строка и лист вхождения. */
    data class Recurring(val row: PlannedRowUi, val sheet: PlannedSheetUi) : AccountPlannedRow {
        /**
         * The rule id plus the occurrence date keeps several occurrences of one rule distinct. The
         * "occurrence-" and "operation-" prefixes keep keys of the two row kinds from colliding.
         */
        override val key: String get() = "occurrence-${row.key.recurringOperationId.value}-${row.key.date}"
        /**
         * Taken from the row, so the block is sorted by the occurrence date.
         */
        override val date: LocalDate get() = row.date
    }
}
