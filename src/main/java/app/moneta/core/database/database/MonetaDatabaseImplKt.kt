/*
 * Extensions on the MonetaDatabase class reference that return the generated schema and build the
 * implementation over a supplied SqlDriver.
 */
package app.moneta.core.database.database

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.moneta.core.database.MonetaDatabase
import kotlin.Unit
import kotlin.reflect.KClass

public val KClass<MonetaDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = MonetaDatabaseImpl.Schema

public fun KClass<MonetaDatabase>.newInstance(driver: SqlDriver): MonetaDatabase =
    MonetaDatabaseImpl(driver)
