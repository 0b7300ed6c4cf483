/*
 * Holds one inbox row: a revision number, entity type, record id and record text.
 */
package app.moneta.core.database

public data class Sync_inbox(
  public val revision: Long,
  public val entity_type: String,
  public val record_id: String,
  public val record: String,
)
