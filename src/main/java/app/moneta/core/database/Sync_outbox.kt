/*
 * Holds one outbox row: entity type, record id, fields text and a rejected count.
 */
package app.moneta.core.database

public data class Sync_outbox(
  public val entity_type: String,
  public val record_id: String,
  public val fields: String,
  public val rejected: Long,
)
