/*
 * Keeps one codec object per entity type in a fixed list and answers lookups either by type or by
 * the type's enum name, through a map built from that list.
 */
package app.moneta.sync.client.codec

import app.moneta.sync.protocol.merge.EntityType

/**
 * Registry mapping each [EntityType] to its [EntityCodec].
 */
object Codecs {
    val all: List<EntityCodec> = listOf(
        AccountCodec, CategoryCodec, PayeeCodec, TagCodec, RecurringOperationCodec,
        OperationCodec, RecurringOccurrenceCodec, BudgetAllocationCodec, CategoryGoalCodec,
        ExchangeRateCodec, SettingCodec, HiddenPatternCodec,
    )

    private val byType: Map<EntityType, EntityCodec> = all.associateBy { it.type }

    /**
     * Throws NoSuchElementException when no listed codec has this type.
     */
    fun of(type: EntityType): EntityCodec = byType.getValue(type)

    /**
     * Returns null for a name that matches no enum entry; a matched entry still goes through of.
     */
    fun ofName(name: String): EntityCodec? = EntityType.entries.firstOrNull { it.name == name }?.let(::of)
}
