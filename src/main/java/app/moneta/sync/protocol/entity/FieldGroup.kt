package app.moneta.sync.protocol.entity

import kotlinx.serialization.json.JsonElement

/**
 * A set of fields, plus an optional [isConsistent] predicate that validates them as a group.
 */
class FieldGroup(val fields: Set<String>, val isConsistent: ((Map<String, JsonElement>) -> Boolean)? = null)
