/*
 * Holds one payee as an immutable value: a name, an optional external source and id, timestamps
 * and the author id.
 */
package app.moneta.core.database

data class Payee(
    val id: String,
    val name: String,
    val external_source: String?,
    val external_id: String?,
    val created_at: Long,
    val updated_at: Long,
    val deleted_at: Long?,
    val author_id: String,
)
