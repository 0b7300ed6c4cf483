/*
 * Reads and writes rows of the exchange_rate table through a SQLDelight SqlDriver. Each select
 * builds a private Query subclass that holds its bound arguments, runs fixed SQL when executed and
 * turns every cursor row into a caller-chosen type through a ten-argument mapper. All selects skip
 * rows whose deleted_at is set, so a soft-deleted rate disappears from reads without losing the
 * row. Every write runs its statement first and then notifies the "exchange_rate" table, which is
 * the same key each query registers its listeners under, so live queries re-run after a change.
 */
package app.moneta.core.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Query API for the `exchange_rate` table, as defined in ExchangeRate.sq.
 */
class ExchangeRateQueries(
    driver: SqlDriver,
) : TransacterImpl(driver) {

    // ── Select by ID ─────────────────────────────────────────────────────────

    fun <T : Any> selectById(
        id: String,
        mapper: (
            id: String,
            date: Long,
            base_currency: String,
            quote_currency: String,
            rate: Long,
            source: String,
            created_at: Long,
            updated_at: Long,
            deleted_at: Long?,
            author_id: String,
        ) -> T,
    ): Query<T> = SelectByIdQuery(id) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getLong(1)!!,
            cursor.getString(2)!!,
            cursor.getString(3)!!,
            cursor.getLong(4)!!,
            cursor.getString(5)!!,
            cursor.getLong(6)!!,
            cursor.getLong(7)!!,
            cursor.getLong(8),
            cursor.getString(9)!!,
        )
    }

    /**
     * Passes the Exchange_rate constructor as the mapper, so each row becomes an Exchange_rate;
     * this works only while that constructor takes the ten columns in the same order as the mapper
     * parameters.
     */
    fun selectById(id: String): Query<Exchange_rate> = selectById(id, ::Exchange_rate)

    /**
     * Keeps the id for execute; the cursor-to-row lambda goes to Query, which applies it to each
     * row that execute returns.
     */
    private inner class SelectByIdQuery<out T : Any>(
        val id: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        // Listening on the whole table means any insert, update or soft delete of any rate signals
        // this query, not only changes to the selected id.
        override fun addListener(listener: Listener) {
            driver.addListener("exchange_rate", listener = listener)
        }

        // Must use the same table key as addListener, or the listener stays registered with the
        // driver.
        override fun removeListener(listener: Listener) {
            driver.removeListener("exchange_rate", listener = listener)
        }

        // The fixed identifier lets the driver reuse a prepared statement, so each distinct SQL
        // text keeps its own number. An unknown id or a soft-deleted row gives an empty result.
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(
                identifier = 1_200_190_282,
                sql = "SELECT exchange_rate.id, exchange_rate.date, exchange_rate.base_currency, " +
                    "exchange_rate.quote_currency, exchange_rate.rate, exchange_rate.source, " +
                    "exchange_rate.created_at, exchange_rate.updated_at, exchange_rate.deleted_at, " +
                    "exchange_rate.author_id FROM exchange_rate WHERE id = ? AND deleted_at IS NULL",
                mapper = mapper,
                parameters = 1,
            ) {
                // Bind indexes are zero-based and follow the order of the ? marks in the SQL, so a
                // reordered WHERE clause needs matching binds.
                bindString(0, id)
            }

        // Names the query by its source file and label, which shows up when queries are logged or
        // debugged.
        override fun toString(): String = "ExchangeRate.sq:selectById"
    }

    // ── Select by key (date + base + quote) ──────────────────────────────────

    fun <T : Any> selectByKey(
        date: Long,
        base: String,
        quote: String,
        mapper: (
            id: String,
            date: Long,
            base_currency: String,
            quote_currency: String,
            rate: Long,
            source: String,
            created_at: Long,
            updated_at: Long,
            deleted_at: Long?,
            author_id: String,
        ) -> T,
    ): Query<T> = SelectByKeyQuery(date, base, quote) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getLong(1)!!,
            cursor.getString(2)!!,
            cursor.getString(3)!!,
            cursor.getLong(4)!!,
            cursor.getString(5)!!,
            cursor.getLong(6)!!,
            cursor.getLong(7)!!,
            cursor.getLong(8),
            cursor.getString(9)!!,
        )
    }

    /**
     * Same key lookup as the generic overload, with rows built as Exchange_rate.
     */
    fun selectByKey(
        date: Long,
        base: String,
        quote: String,
    ): Query<Exchange_rate> = selectByKey(date, base, quote, ::Exchange_rate)

    /**
     * Holds date, base and quote until execute binds them. The lookup matches exact values, so
     * nothing is rounded or case-folded here.
     */
    private inner class SelectByKeyQuery<out T : Any>(
        val date: Long,
        val base: String,
        val quote: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        // Registers under the shared table key, as every query in this class does.
        override fun addListener(listener: Listener) {
            driver.addListener("exchange_rate", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("exchange_rate", listener = listener)
        }

        // The date is a Long, so it matches only a stored value that is exactly equal; two rows
        // with the same key but different dates are separate entries.
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(
                identifier = -1_448_804_848,
                sql = "SELECT exchange_rate.id, exchange_rate.date, exchange_rate.base_currency, " +
                    "exchange_rate.quote_currency, exchange_rate.rate, exchange_rate.source, " +
                    "exchange_rate.created_at, exchange_rate.updated_at, exchange_rate.deleted_at, " +
                    "exchange_rate.author_id FROM exchange_rate\n" +
                    "WHERE deleted_at IS NULL AND date = ? AND base_currency = ? " +
                    "AND quote_currency = ?",
                mapper = mapper,
                parameters = 3,
            ) {
                // The order must follow the WHERE clause: date first, then base, then quote.
                bindLong(0, date)
                bindString(1, base)
                bindString(2, quote)
            }

        // Label for this key lookup.
        override fun toString(): String = "ExchangeRate.sq:selectByKey"
    }

    // ── Select range (fromDate..toDate inclusive) ─────────────────────────────

    fun <T : Any> selectRange(
        base: String,
        quote: String,
        fromDate: Long,
        toDate: Long,
        mapper: (
            id: String,
            date: Long,
            base_currency: String,
            quote_currency: String,
            rate: Long,
            source: String,
            created_at: Long,
            updated_at: Long,
            deleted_at: Long?,
            author_id: String,
        ) -> T,
    ): Query<T> = SelectRangeQuery(base, quote, fromDate, toDate) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getLong(1)!!,
            cursor.getString(2)!!,
            cursor.getString(3)!!,
            cursor.getLong(4)!!,
            cursor.getString(5)!!,
            cursor.getLong(6)!!,
            cursor.getLong(7)!!,
            cursor.getLong(8),
            cursor.getString(9)!!,
        )
    }

    /**
     * Range lookup that builds Exchange_rate values, with the same bounds as the generic overload.
     */
    fun selectRange(
        base: String,
        quote: String,
        fromDate: Long,
        toDate: Long,
    ): Query<Exchange_rate> = selectRange(base, quote, fromDate, toDate, ::Exchange_rate)

    /**
     * Both bounds are inclusive and the rows come back in ascending date order. With rows on dates
     * 9, 10, 12 and 13, fromDate 10 and toDate 12 return 10 then 12. If fromDate is greater than
     * toDate, the result is empty.
     */
    private inner class SelectRangeQuery<out T : Any>(
        val base: String,
        val quote: String,
        val fromDate: Long,
        val toDate: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Listener) {
            driver.addListener("exchange_rate", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("exchange_rate", listener = listener)
        }

        // Filters on base and quote before the date bounds; ORDER BY date means callers can walk
        // the result as a time series.
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(
                identifier = -1_434_709_819,
                sql = "SELECT exchange_rate.id, exchange_rate.date, exchange_rate.base_currency, " +
                    "exchange_rate.quote_currency, exchange_rate.rate, exchange_rate.source, " +
                    "exchange_rate.created_at, exchange_rate.updated_at, exchange_rate.deleted_at, " +
                    "exchange_rate.author_id FROM exchange_rate\n" +
                    "WHERE deleted_at IS NULL AND base_currency = ? AND quote_currency = ?\n" +
                    "  AND date >= ? AND date <= ?\nORDER BY date",
                mapper = mapper,
                parameters = 4,
            ) {
                // Base and quote take the first two marks and the date bounds the last two,
                // matching the SQL.
                bindString(0, base)
                bindString(1, quote)
                bindLong(2, fromDate)
                bindLong(3, toDate)
            }

        override fun toString(): String = "ExchangeRate.sq:selectRange"
    }

    // ── Select on or before (nearest older rate) ──────────────────────────────

    fun <T : Any> selectOnOrBefore(
        base: String,
        quote: String,
        date: Long,
        mapper: (
            id: String,
            date: Long,
            base_currency: String,
            quote_currency: String,
            rate: Long,
            source: String,
            created_at: Long,
            updated_at: Long,
            deleted_at: Long?,
            author_id: String,
        ) -> T,
    ): Query<T> = SelectOnOrBeforeQuery(base, quote, date) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getLong(1)!!,
            cursor.getString(2)!!,
            cursor.getString(3)!!,
            cursor.getLong(4)!!,
            cursor.getString(5)!!,
            cursor.getLong(6)!!,
            cursor.getLong(7)!!,
            cursor.getLong(8),
            cursor.getString(9)!!,
        )
    }

    /**
     * Builds Exchange_rate values for the nearest-older lookup.
     */
    fun selectOnOrBefore(
        base: String,
        quote: String,
        date: Long,
    ): Query<Exchange_rate> = selectOnOrBefore(base, quote, date, ::Exchange_rate)

    /**
     * Finds the latest rate dated on or before date. With rows on dates 5 and 9, date 8 returns
     * the row for 5, date 9 returns 9, and date 4 returns nothing.
     */
    private inner class SelectOnOrBeforeQuery<out T : Any>(
        val base: String,
        val quote: String,
        val date: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Listener) {
            driver.addListener("exchange_rate", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("exchange_rate", listener = listener)
        }

        // ORDER BY date DESC with LIMIT 1 keeps only the newest row not after the given date, so
        // the query yields at most one row.
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(
                identifier = 1_190_904_761,
                sql = "SELECT exchange_rate.id, exchange_rate.date, exchange_rate.base_currency, " +
                    "exchange_rate.quote_currency, exchange_rate.rate, exchange_rate.source, " +
                    "exchange_rate.created_at, exchange_rate.updated_at, exchange_rate.deleted_at, " +
                    "exchange_rate.author_id FROM exchange_rate\n" +
                    "WHERE deleted_at IS NULL AND base_currency = ? AND quote_currency = ? " +
                    "AND date <= ?\nORDER BY date DESC\nLIMIT 1",
                mapper = mapper,
                parameters = 3,
            ) {
                // The date goes into the third mark, the one compared with <=.
                bindString(0, base)
                bindString(1, quote)
                bindLong(2, date)
            }

        override fun toString(): String = "ExchangeRate.sq:selectOnOrBefore"
    }

    // ── Write operations ──────────────────────────────────────────────────────

    fun insert(exchange_rate: Exchange_rate): QueryResult<Long> {
        // Writes all ten columns, including created_at and updated_at as supplied; this class does
        // not set timestamps itself.
        val result = driver.execute(
            identifier = -1_625_121_515,
            sql = "INSERT INTO exchange_rate (id, date, base_currency, quote_currency, rate, source, " +
                "created_at, updated_at, deleted_at, author_id) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            parameters = 10,
        ) {
            bindString(0, exchange_rate.id)
            bindLong(1, exchange_rate.date)
            bindString(2, exchange_rate.base_currency)
            bindString(3, exchange_rate.quote_currency)
            bindLong(4, exchange_rate.rate)
            bindString(5, exchange_rate.source)
            bindLong(6, exchange_rate.created_at)
            bindLong(7, exchange_rate.updated_at)
            // deleted_at is nullable, and binding null inserts a live row that the selects can
            // return.
            bindLong(8, exchange_rate.deleted_at)
            bindString(9, exchange_rate.author_id)
        }
        // Notifies only after execute returns, so listeners re-query data that already holds the
        // new row; if execute throws, no notification is sent.
        notifyQueries(-1_625_121_515) { emit -> emit("exchange_rate") }
        return result
    }

    /**
     * Changes rate, source and updated_at for one id. The WHERE clause does not check deleted_at,
     * so soft-deleted rows are updated too.
     */
    fun update(rate: Long, source: String, updatedAt: Long, id: String): QueryResult<Long> {
        // The returned QueryResult carries the driver's count of affected rows, which is 0 for an
        // unknown id.
        val result = driver.execute(
            identifier = -1_280_175_323,
            sql = "UPDATE exchange_rate SET rate = ?, source = ?, updated_at = ? WHERE id = ?",
            parameters = 4,
        ) {
            bindLong(0, rate)
            bindString(1, source)
            bindLong(2, updatedAt)
            bindString(3, id)
        }
        notifyQueries(-1_280_175_323) { emit -> emit("exchange_rate") }
        return result
    }

    /**
     * Marks a row deleted without removing it. Passing null for deletedAt clears the mark, so the
     * row shows up in the selects again.
     */
    fun softDelete(deletedAt: Long?, updatedAt: Long, id: String): QueryResult<Long> {
        val result = driver.execute(
            identifier = -2_033_882_415,
            sql = "UPDATE exchange_rate SET deleted_at = ?, updated_at = ? WHERE id = ?",
            parameters = 3,
        ) {
            // Bound as Long?, so null writes SQL NULL into deleted_at.
            bindLong(0, deletedAt)
            bindLong(1, updatedAt)
            bindString(2, id)
        }
        // Table-wide notification, so queries for other ids also re-run after a soft delete.
        notifyQueries(-2_033_882_415) { emit -> emit("exchange_rate") }
        return result
    }
}
