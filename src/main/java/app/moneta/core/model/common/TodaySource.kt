package app.moneta.core.model.common

import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.LocalDate

/**
 * The app's concept of "today" as a reactive date, so that screens keyed off the
 * calendar roll over when the date changes instead of freezing it at process start.
 */
public interface TodaySource {
    public fun observeToday(): Flow<LocalDate>
}
