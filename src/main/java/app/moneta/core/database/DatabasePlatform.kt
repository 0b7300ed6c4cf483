package app.moneta.core.database

import app.cash.sqldelight.db.SqlDriver
import kotlinx.coroutines.CoroutineDispatcher

/**
 * Platform abstraction supplying the SQLite driver and the dispatcher on which database work runs.
 */
public interface DatabasePlatform {
  /**
   * Query classes such as ChangeLogQueries take an SqlDriver like this one.
   */
  fun createDriver(): SqlDriver
  val dispatcher: CoroutineDispatcher
}
