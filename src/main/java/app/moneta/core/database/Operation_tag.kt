/*
 * Pairs one operation id with one tag id as an immutable value.
 */
package app.moneta.core.database

data class Operation_tag(
    val operation_id: String,
    val tag_id: String,
)
