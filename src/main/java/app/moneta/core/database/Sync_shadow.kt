/*
 * Holds one shadow row: an entity type, a record id and a fields text.
 */
package app.moneta.core.database

public data class Sync_shadow(
  public val entity_type: String,
  public val record_id: String,
  public val fields: String,
)
