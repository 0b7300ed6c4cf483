package app.moneta.sync.protocol.entity

/**
 * The natural key of each entity type whose identity is *not* a single string id.
 *
 * Composite keys join their parts with `|`.
 */
object SyncKeys {
    /**
     * Parts must not contain "|", or distinct pairs can join to the same key.
     */
    fun budgetAllocation(categoryId: String, month: String): String = "$categoryId|$month"

    /**
     * Order is fixed, so swapping base and quote gives a different key.
     */
    fun exchangeRate(date: String, base: String, quote: String): String = "$date|$base|$quote"

    fun recurringOccurrence(recurringOperationId: String, date: String): String = "$recurringOperationId|$date"

    /** The category id is the key. */
    fun categoryGoal(categoryId: String): String = categoryId

    /** The hidden-pattern key is used as-is. */
    fun hiddenRecurringPattern(key: String): String = key

    /** The setting key is used as-is. */
    fun setting(key: String): String = key
}
