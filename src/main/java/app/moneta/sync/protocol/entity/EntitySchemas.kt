package app.moneta.sync.protocol.entity

import app.moneta.sync.protocol.merge.EntityType

/**
 * All per-entity schemas, keyed by [EntityType]. [of] returns the schema for a type.
 */
object EntitySchemas {
    /**
     * associateBy keeps the last schema for a repeated type, silently replacing an earlier one.
     */
    private val all: Map<EntityType, EntitySchema> = listOf(
        account(),
        category(),
        payee(),
        tag(),
        operation(),
        recurringOperation(),
        recurringOccurrence(),
        budgetAllocation(),
        categoryGoal(),
        exchangeRate(),
        setting(),
        hiddenRecurringPattern(),
    ).associateBy { it.type }

    /**
     * Throws NoSuchElementException for a type with no schema listed.
     */
    fun of(type: EntityType): EntitySchema = all.getValue(type)
}
