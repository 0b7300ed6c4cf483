/*
 * Holds one exchange-rate row with the rate as a Long; deleted_at is the only nullable field.
 */
package app.moneta.core.database

public data class Exchange_rate(
  public val id: String,
  public val date: Long,
  public val base_currency: String,
  public val quote_currency: String,
  public val rate: Long,
  public val source: String,
  public val created_at: Long,
  public val updated_at: Long,
  public val deleted_at: Long?,
  public val author_id: String,
)
