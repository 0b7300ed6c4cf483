package app.moneta.core.model.common

import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn

/**
 * [TodaySource] backed by a [Clock] and a [TimeZone].
 *
 * Emits the current local date immediately, then re-checks every [checkEvery]
 * and only emits when the date CHANGES (distinct — a same-day tick is
 * swallowed).
 */
class ClockTodaySource(
    private val clock: Clock,
    private val timeZone: TimeZone,
    private val checkEvery: Duration = 1.toDuration(DurationUnit.MINUTES),
) : TodaySource {
    override fun observeToday(): Flow<LocalDate> = flow {
        while (true) {
            // Emits on every tick; distinctUntilChanged below drops same-day repeats, so
            // collectors see each date once.
            emit(clock.todayIn(timeZone))
            // A date change is noticed up to checkEvery late, one minute by default.
            delay(checkEvery)
        }
    }.distinctUntilChanged()
}
