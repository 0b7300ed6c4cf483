package app.moneta.imports.zenmoney.model

import app.moneta.core.model.money.Money
import kotlin.time.Instant
import kotlinx.datetime.YearMonth

/**
 * One monthly budget allocation for a category, identified by the category id and the calendar month.
 *
 * [externalId] is the stable key for this allocation.
 *
 * [zeroSkipReason] is set for a row that produces no allocation and is null otherwise.
 *
 * [leadInSpendMinor]/[leadInChanged] describe an optional lead-in bucket folded into [amount]; they are
 * zero/null when there is none.
 *
 * [unshiftedAmount] is the amount before any lead-in shift, or null when no shift was applied.
 */
data class MappedAllocation(
    val categoryZenId: String,
    val month: YearMonth,
    val amount: Money,
    val externalId: String,
    val zenChanged: Instant,
    val zeroSkipReason: SkipReason? = null,
    val leadInSpendMinor: Long = 0,
    val leadInChanged: Instant? = null,
    val unshiftedAmount: Money? = null,
)
