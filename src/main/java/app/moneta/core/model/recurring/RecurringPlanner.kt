package app.moneta.core.model.recurring

import app.moneta.core.model.common.TodaySource
import app.moneta.core.model.repository.RecurringOperationRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.datetime.LocalDate

/**
 * Observes "today" + the recurring rules + the handled set and folds them into one [PlannedView],
 * whose expected occurrences come from the pure engine ([RecurringPlan.expected]).
 *
 * [observe] takes the expected-through horizon as a lambda of today; the feed uses
 * [RecurringPlan.feedHorizon].
 */
class RecurringPlanner(
    private val repository: RecurringOperationRepository,
    private val today: TodaySource,
) {
    /**
     * combine waits for all three sources to emit once, then rebuilds the view whenever any of
     * them changes. [through] is re-evaluated with each new today, so the horizon moves with the
     * date.
     */
    fun observe(through: (LocalDate) -> LocalDate): Flow<PlannedView> = combine(
        today.observeToday(),
        repository.observeRecurringOperations(),
        repository.observeHandled(),
    ) { date, rules, handled ->
        PlannedView(
            today = date,
            rules = rules,
            handled = handled,
            expected = RecurringPlan.expected(rules, handled, through(date)),
        )
    }

    /** Feed view: expected occurrences through [RecurringPlan.feedHorizon]. */
    fun observeFeed(): Flow<PlannedView> = observe(RecurringPlan::feedHorizon)
}
