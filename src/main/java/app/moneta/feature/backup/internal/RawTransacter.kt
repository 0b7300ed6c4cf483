package app.moneta.feature.backup.internal

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

/** A transacter over a raw [SqlDriver], for transactions outside the generated database. */
internal class RawTransacter(driver: SqlDriver) : TransacterImpl(driver)
