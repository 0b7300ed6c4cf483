package app.moneta.core.database

/**
 * Highest change_seq value, or null when there is none.
 */
public data class MaxChangeSeq(
  public val MAX: Long?,
)
