/*
 * One hidden_recurring_pattern row; a null deleted_at marks it as alive.
 */
package app.moneta.core.database

public data class Hidden_recurring_pattern(
  public val key: String,
  public val created_at: Long,
  public val updated_at: Long,
  public val deleted_at: Long?,
  public val author_id: String,
)
