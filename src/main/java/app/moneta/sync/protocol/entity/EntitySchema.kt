package app.moneta.sync.protocol.entity

import app.moneta.sync.protocol.merge.EntityType
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement

/**
 * The declarative description of one entity type: how to decode a patch into typed fields, and
 * which content rules a patch must satisfy.
 *
 * `fieldsSerializer` is the per-entity serializer whose element names make up [fieldNames].
 * `rules` maps a rule id to a predicate over the raw patch. `requiredOnCreate` lists the fields
 * that must be present on an op that creates a row.
 */
class EntitySchema(
    val type: EntityType,
    val fieldsSerializer: KSerializer<*>,
    val rules: Map<String, (JsonElement?) -> Boolean>,
    val nonNull: Set<String> = emptySet(),
    val requiredOnCreate: Set<String> = emptySet(),
    /** Fields that travel and merge as one atomic unit. */
    val groups: List<FieldGroup> = emptyList(),
    /** The must-co-occur field group; null if the entity has no co-presence group. */
    val shapeGroup: Set<String>? = null,
    /** True iff the fields satisfy the entity's co-presence invariants. Defaults to always-true. */
    val isShapeConsistent: (Map<String, JsonElement?>) -> Boolean = { true },
    /** True iff the given id is well-formed. */
    val isValidId: (String) -> Boolean,
    /** Ids consulted for the cross-domain reference check; null when none are consulted. */
    val syncedIds: Set<String>? = null,
    /** Entity-specific cross-domain reference check returning a [ValidationError]. */
    val crossCheck: ((String, Map<String, JsonElement?>) -> ValidationError)? = null,
) {
    // Taken from the descriptor's serial names, so an @SerialName rename changes the set. For a
    // CategoryGoalFields serializer this yields categoryId, type, amount, currency, targetMonth
    // and deletedAt. Computed once when the schema is built.
    val fieldNames: Set<String> = fieldsSerializer.descriptor.elementNames.toSet()

    /** The participants of each [FieldGroup]. */
    val atomicGroups: List<Set<String>> = groups.map { it.fields }
}
