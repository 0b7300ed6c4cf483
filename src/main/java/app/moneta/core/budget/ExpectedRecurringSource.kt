package app.moneta.core.budget

import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.YearMonth

/**
 * Future recurring occurrences the budget counts alongside real operations.
 */
public fun interface ExpectedRecurringSource {

    /**
     * Returns a flow of the occurrences the budget should expect in [month].
     */
    public fun observeExpected(month: YearMonth): Flow<List<ExpectedRecurring>>
}
