package app.moneta.core.database

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

/**
 * The category_goal table has no queries of its own here; sync reads and writes its rows through
 * SyncQueries.
 */
class CategoryGoalQueries(
  driver: SqlDriver,
) : TransacterImpl(driver)
