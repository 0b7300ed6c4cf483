/*
 * One local_state row: a string value stored under a string key.
 */
package app.moneta.core.database

public data class Local_state(
  public val key: String,
  public val value_: String,
)
