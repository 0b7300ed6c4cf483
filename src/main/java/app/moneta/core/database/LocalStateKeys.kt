/*
 * Names the keys used in local_state: the author id and several update-check values, which share
 * an "update." prefix.
 */
package app.moneta.core.database

/**
 * Well-known `local_state` keys.
 */
public object LocalStateKeys {
  public const val AUTHOR_ID: String = "author_id"

  public const val UPDATE_LAST_CHECK_AT: String = "update.last_check_at"

  public const val UPDATE_AVAILABLE: String = "update.available"

  public const val UPDATE_NUDGE: String = "update.nudge"

  public const val UPDATE_AWAITING_PERMISSION: String = "update.awaiting_permission"
}
