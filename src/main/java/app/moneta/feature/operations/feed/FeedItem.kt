package app.moneta.feature.operations.feed

import app.moneta.core.designsystem.mapping.PlannedRowUi
import app.moneta.core.designsystem.mapping.PlannedSheetUi
import kotlinx.datetime.LocalDate

/**
 * One screen-ready row of the operation feed.
 */
sealed interface FeedItem {
    /**
     * Each kind adds its own prefix, so equal ids from different kinds never give the same key.
     */
    val key: String

    /** A calendar-day group header. */
    data class Header(val date: LocalDate, val title: String) : FeedItem {
        override val key: String get() = "day-$date"
    }

    /** A real recorded operation row. */
    data class Operation(val row: FeedRow) : FeedItem {
        override val key: String get() = "operation-${row.operationId}"
    }

    /** An anchor row with a title. */
    data class Anchor(val title: String) : FeedItem {
        /**
         * Fixed key: every Anchor shares it, whatever its title.
         */
        override val key: String get() = "anchor"
    }

    /** One concrete occurrence of a recurring operation. */
    data class Recurring(
        val row: PlannedRowUi,
        val sheet: PlannedSheetUi,
    ) : FeedItem {
        /**
         * Recurring id and date together, so each occurrence of one recurring operation gets its
         * own key.
         */
        override val key: String get() = "occurrence-${row.key.recurringOperationId}-${row.key.date}"
    }

    /** A planned future operation. */
    data class Future(val row: PlannedOperation) : FeedItem {
        override val key: String get() = "future-${row.id}"
    }
}
