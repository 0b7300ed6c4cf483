/*
 * One change_log row; synced is 0 until markSyncedUpTo sets it to 1.
 */
package app.moneta.core.database

public data class Change_log(
  public val seq: Long,
  public val entity_type: String,
  public val entity_id: String,
  public val change_type: String,
  public val changed_at: Long,
  public val synced: Long,
)
