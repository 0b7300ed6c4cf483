/*
 * Emits a single empty list for any requested month, then completes, so no occurrences are ever
 * expected.
 */
package app.moneta.core.budget

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.datetime.YearMonth

/**
 * A source that never expects anything.
 */
public object NoExpectedRecurring : ExpectedRecurringSource {

    /**
     * The month is ignored, and collectors see exactly one emission.
     */
    override fun observeExpected(month: YearMonth): Flow<List<ExpectedRecurring>> = flowOf(emptyList())
}
