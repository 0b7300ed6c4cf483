package app.moneta.core.database

/**
 * Result of a MAX query over dates; null when there are no rows.
 */
public data class LatestDate(
  public val MAX: Long?,
)
