package app.moneta.core.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * These are the bank_rate table operations. A snapshot is every row of one bank on one date.
 */
class BankRateQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Rows of one bank on one date, in type and currency order.
   */
  fun <T : Any> selectSnapshot(
    date: Long,
    bank: String,
    mapper: (
      date: Long,
      bank: String,
      type: String,
      currency: String,
      buy: Long?,
      sell: Long?,
      fetched_at: Long,
    ) -> T,
  ): Query<T> = SelectSnapshotQuery(date, bank) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4),
      cursor.getLong(5),
      cursor.getLong(6)!!
    )
  }

  fun selectSnapshot(date: Long, bank: String): Query<Bank_rate> = selectSnapshot(date, bank,
      ::Bank_rate)

  /**
   * MAX is null when the bank has no row dated within [fromDate]..[toDate] (both inclusive).
   */
  fun <T : Any> latestDate(
    bank: String,
    fromDate: Long,
    toDate: Long,
    mapper: (MAX: Long?) -> T,
  ): Query<T> = LatestDateQuery(bank, fromDate, toDate) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  fun latestDate(
    bank: String,
    fromDate: Long,
    toDate: Long,
  ): Query<LatestDate> = latestDate(bank, fromDate, toDate, ::LatestDate)

  /**
   * Bind indexes follow the column list. A second row with the same date, bank, type and currency
   * violates the primary key.
   */
  fun insert(bank_rate: Bank_rate): QueryResult<Long> {
    val result = driver.execute(-1821879570, """
        |INSERT INTO bank_rate (date, bank, type, currency, buy, sell, fetched_at) VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
      bindLong(0, bank_rate.date)
      bindString(1, bank_rate.bank)
      bindString(2, bank_rate.type)
      bindString(3, bank_rate.currency)
      bindLong(4, bank_rate.buy)
      bindLong(5, bank_rate.sell)
      bindLong(6, bank_rate.fetched_at)
    }
    notifyQueries(-1821879570) { emit ->
      emit("bank_rate")
    }
    return result
  }

  /**
   * Deletes every row of one bank on one date. Bank rates have no soft delete.
   */
  fun deleteSnapshot(date: Long, bank: String): QueryResult<Long> {
    val result = driver.execute(-1171296316, """DELETE FROM bank_rate WHERE date = ? AND bank = ?""", 2) {
          bindLong(0, date)
          bindString(1, bank)
        }
    notifyQueries(-1171296316) { emit ->
      emit("bank_rate")
    }
    return result
  }

  private inner class SelectSnapshotQuery<out T : Any>(
    public val date: Long,
    public val bank: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("bank_rate", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("bank_rate", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1833975317, """
    |SELECT bank_rate.date, bank_rate.bank, bank_rate.type, bank_rate.currency, bank_rate.buy, bank_rate.sell, bank_rate.fetched_at FROM bank_rate
    |WHERE date = ? AND bank = ?
    |ORDER BY type, currency
    """.trimMargin(), mapper, 2) {
      bindLong(0, date)
      bindString(1, bank)
    }

    override fun toString(): String = "BankRate.sq:selectSnapshot"
  }

  private inner class LatestDateQuery<out T : Any>(
    public val bank: String,
    public val fromDate: Long,
    public val toDate: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("bank_rate", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("bank_rate", listener = listener)
    }

    // An aggregate without GROUP BY always yields exactly one row, so executeAsOne is safe.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-282966646, """
    |SELECT MAX(date) FROM bank_rate WHERE bank = ? AND date >= ? AND date <= ?
    """.trimMargin(), mapper, 3) {
      bindString(0, bank)
      bindLong(1, fromDate)
      bindLong(2, toDate)
    }

    override fun toString(): String = "BankRate.sq:latestDate"
  }
}
