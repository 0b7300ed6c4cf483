/*
 * Reads and writes rows of the recurring_operation table through a SqlDriver, with three read
 * queries and three write statements. Each read comes in two forms. One is generic and hands the
 * 23 cursor columns, in SELECT order, to a caller-supplied lambda. The other passes the
 * Recurring_operation constructor as that lambda. Every write runs driver.execute and then
 * notifyQueries with the table name "recurring_operation", so any live Query registered on that
 * table is told to re-run. Rows are soft-deleted by setting deleted_at, and selectAll and
 * selectById leave out rows where it is set.
 */
package app.moneta.core.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Inherits notifyQueries and transaction support from TransacterImpl, and every query and write
 * here goes through the one driver passed in.
 */
class RecurringOperationQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The cursor is read by position, so index n must match the nth column of the SELECT list.
   * Columns typed non-null in the lambda (id, kind, start_date, interval_unit, interval_step,
   * created_at, updated_at, author_id) are forced with !!, so a NULL in any of them throws a
   * NullPointerException while mapping. Rows are sorted by start_date, with created_at breaking
   * ties. For example, two rows with start_date 100 and created_at 5 and 3 come back in the order
   * 3, then 5. The array passed to Query names the table whose notifications make this query
   * re-run.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    kind: String,
    outcome_account_id: String?,
    outcome_amount: Long?,
    income_account_id: String?,
    income_amount: Long?,
    category_id: String?,
    payee_id: String?,
    comment: String?,
    start_date: Long,
    end_date: Long?,
    interval_unit: String,
    interval_step: Long,
    external_source: String?,
    external_id: String?,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long?,
    author_id: String,
    weekdays: String?,
    month_day: Long?,
    occurrence_count: Long?,
    track_from: Long?,
  ) -> T): Query<T> = Query(-702581406, arrayOf("recurring_operation"), driver, "RecurringOperation.sq",
      "selectAll",
      """SELECT recurring_operation.id, recurring_operation.kind, recurring_operation.outcome_account_id, recurring_operation.outcome_amount, recurring_operation.income_account_id, recurring_operation.income_amount, recurring_operation.category_id, recurring_operation.payee_id, recurring_operation.comment, recurring_operation.start_date, recurring_operation.end_date, recurring_operation.interval_unit, recurring_operation.interval_step, recurring_operation.external_source, recurring_operation.external_id, recurring_operation.created_at, recurring_operation.updated_at, recurring_operation.deleted_at, recurring_operation.author_id, recurring_operation.weekdays, recurring_operation.month_day, recurring_operation.occurrence_count, recurring_operation.track_from FROM recurring_operation WHERE deleted_at IS NULL ORDER BY start_date, created_at""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3),
      cursor.getString(4),
      cursor.getLong(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getString(11)!!,
      cursor.getLong(12)!!,
      cursor.getString(13),
      cursor.getString(14),
      cursor.getLong(15)!!,
      cursor.getLong(16)!!,
      cursor.getLong(17),
      cursor.getString(18)!!,
      cursor.getString(19),
      cursor.getLong(20),
      cursor.getLong(21),
      cursor.getLong(22)
    )
  }

  /**
   * Each lambda parameter is passed on by position into Recurring_operation. The constructor's
   * parameter order must therefore follow the column order; otherwise values of the same type,
   * such as two String ids, would silently swap.
   */
  public fun selectAll(): Query<Recurring_operation> = selectAll { id, kind, outcome_account_id,
      outcome_amount, income_account_id, income_amount, category_id, payee_id, comment, start_date,
      end_date, interval_unit, interval_step, external_source, external_id, created_at, updated_at,
      deleted_at, author_id, weekdays, month_day, occurrence_count, track_from ->
    Recurring_operation(
      id,
      kind,
      outcome_account_id,
      outcome_amount,
      income_account_id,
      income_amount,
      category_id,
      payee_id,
      comment,
      start_date,
      end_date,
      interval_unit,
      interval_step,
      external_source,
      external_id,
      created_at,
      updated_at,
      deleted_at,
      author_id,
      weekdays,
      month_day,
      occurrence_count,
      track_from
    )
  }

  /**
   * Uses the same positional mapping as selectAll but wraps it in SelectByIdQuery, so the id is
   * bound each time the query executes. An id that is absent or soft-deleted gives an empty
   * result, not an error.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    kind: String,
    outcome_account_id: String?,
    outcome_amount: Long?,
    income_account_id: String?,
    income_amount: Long?,
    category_id: String?,
    payee_id: String?,
    comment: String?,
    start_date: Long,
    end_date: Long?,
    interval_unit: String,
    interval_step: Long,
    external_source: String?,
    external_id: String?,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long?,
    author_id: String,
    weekdays: String?,
    month_day: Long?,
    occurrence_count: Long?,
    track_from: Long?,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3),
      cursor.getString(4),
      cursor.getLong(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getString(11)!!,
      cursor.getLong(12)!!,
      cursor.getString(13),
      cursor.getString(14),
      cursor.getLong(15)!!,
      cursor.getLong(16)!!,
      cursor.getLong(17),
      cursor.getString(18)!!,
      cursor.getString(19),
      cursor.getLong(20),
      cursor.getLong(21),
      cursor.getLong(22)
    )
  }

  /**
   * The lambda's first parameter is named id_ because id already names the function argument. The
   * value stored comes from the cursor, and it equals the argument because the query filters on
   * it.
   */
  public fun selectById(id: String): Query<Recurring_operation> = selectById(id) { id_, kind,
      outcome_account_id, outcome_amount, income_account_id, income_amount, category_id, payee_id,
      comment, start_date, end_date, interval_unit, interval_step, external_source, external_id,
      created_at, updated_at, deleted_at, author_id, weekdays, month_day, occurrence_count,
      track_from ->
    Recurring_operation(
      id_,
      kind,
      outcome_account_id,
      outcome_amount,
      income_account_id,
      income_amount,
      category_id,
      payee_id,
      comment,
      start_date,
      end_date,
      interval_unit,
      interval_step,
      external_source,
      external_id,
      created_at,
      updated_at,
      deleted_at,
      author_id,
      weekdays,
      month_day,
      occurrence_count,
      track_from
    )
  }

  /**
   * A null key does not mean "any value". It matches rows where that column is NULL. For example,
   * source "bank" with externalId null builds "external_source = ? AND external_id IS ?" and binds
   * "bank" and NULL, which matches only rows with that source and no external_id.
   */
  public fun <T : Any> selectByExternal(
    source: String?,
    externalId: String?,
    mapper: (
      id: String,
      kind: String,
      outcome_account_id: String?,
      outcome_amount: Long?,
      income_account_id: String?,
      income_amount: Long?,
      category_id: String?,
      payee_id: String?,
      comment: String?,
      start_date: Long,
      end_date: Long?,
      interval_unit: String,
      interval_step: Long,
      external_source: String?,
      external_id: String?,
      created_at: Long,
      updated_at: Long,
      deleted_at: Long?,
      author_id: String,
      weekdays: String?,
      month_day: Long?,
      occurrence_count: Long?,
      track_from: Long?,
    ) -> T,
  ): Query<T> = SelectByExternalQuery(source, externalId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3),
      cursor.getString(4),
      cursor.getLong(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getString(11)!!,
      cursor.getLong(12)!!,
      cursor.getString(13),
      cursor.getString(14),
      cursor.getLong(15)!!,
      cursor.getLong(16)!!,
      cursor.getLong(17),
      cursor.getString(18)!!,
      cursor.getString(19),
      cursor.getLong(20),
      cursor.getLong(21),
      cursor.getLong(22)
    )
  }

  /**
   * Maps each matching row straight into Recurring_operation, passing the columns in the same
   * order as selectAll's convenience form.
   */
  public fun selectByExternal(source: String?, externalId: String?): Query<Recurring_operation> =
      selectByExternal(source, externalId) { id, kind, outcome_account_id, outcome_amount,
      income_account_id, income_amount, category_id, payee_id, comment, start_date, end_date,
      interval_unit, interval_step, external_source, external_id, created_at, updated_at,
      deleted_at, author_id, weekdays, month_day, occurrence_count, track_from ->
    Recurring_operation(
      id,
      kind,
      outcome_account_id,
      outcome_amount,
      income_account_id,
      income_amount,
      category_id,
      payee_id,
      comment,
      start_date,
      end_date,
      interval_unit,
      interval_step,
      external_source,
      external_id,
      created_at,
      updated_at,
      deleted_at,
      author_id,
      weekdays,
      month_day,
      occurrence_count,
      track_from
    )
  }

  /**
   * Writes all 23 columns in the same order as the column list, including deleted_at and
   * author_id, so the caller sets the initial deletion state and author. The bind indices 0 to 22
   * follow the placeholder order, and 23 is the placeholder count given to the driver.
   */
  public fun insert(recurring_operation: Recurring_operation): QueryResult<Long> {
    val result = driver.execute(582323580, """INSERT INTO recurring_operation (id, kind, outcome_account_id, outcome_amount, income_account_id, income_amount, category_id, payee_id, comment, start_date, end_date, interval_unit, interval_step, external_source, external_id, created_at, updated_at, deleted_at, author_id, weekdays, month_day, occurrence_count, track_from) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""", 23) {
          bindString(0, recurring_operation.id)
          bindString(1, recurring_operation.kind)
          bindString(2, recurring_operation.outcome_account_id)
          bindLong(3, recurring_operation.outcome_amount)
          bindString(4, recurring_operation.income_account_id)
          bindLong(5, recurring_operation.income_amount)
          bindString(6, recurring_operation.category_id)
          bindString(7, recurring_operation.payee_id)
          bindString(8, recurring_operation.comment)
          bindLong(9, recurring_operation.start_date)
          bindLong(10, recurring_operation.end_date)
          bindString(11, recurring_operation.interval_unit)
          bindLong(12, recurring_operation.interval_step)
          bindString(13, recurring_operation.external_source)
          bindString(14, recurring_operation.external_id)
          bindLong(15, recurring_operation.created_at)
          bindLong(16, recurring_operation.updated_at)
          bindLong(17, recurring_operation.deleted_at)
          bindString(18, recurring_operation.author_id)
          bindString(19, recurring_operation.weekdays)
          bindLong(20, recurring_operation.month_day)
          bindLong(21, recurring_operation.occurrence_count)
          bindLong(22, recurring_operation.track_from)
        }
    // Runs after the statement, so listeners re-query once the new row is in the table. It uses
    // the same integer as the execute call and emits the table name that the queries above listen
    // on.
    notifyQueries(582323580) { emit ->
      emit("recurring_operation")
    }
    return result
  }

  /**
   * Overwrites the schedule fields and updated_at of the row with this id. It leaves id,
   * external_source, external_id, created_at, deleted_at and author_id as they were. Every
   * nullable argument is written as given, so null clears that column rather than keeping the old
   * value. id comes last because it fills the WHERE placeholder, which sits after the 17 SET
   * placeholders.
   */
  public fun update(
    kind: String,
    outcomeAccountId: String?,
    outcomeAmount: Long?,
    incomeAccountId: String?,
    incomeAmount: Long?,
    categoryId: String?,
    payeeId: String?,
    comment: String?,
    startDate: Long,
    endDate: Long?,
    intervalUnit: String,
    intervalStep: Long,
    weekdays: String?,
    monthDay: Long?,
    occurrenceCount: Long?,
    trackFrom: Long?,
    updatedAt: Long,
    id: String,
  ): QueryResult<Long> {
    // trimMargin strips the leading "|" margins before the SQL reaches the driver. The 18 that
    // follows is the placeholder count, 17 SET values plus the id.
    val result = driver.execute(927269772, """
        |UPDATE recurring_operation SET
        |    kind = ?,
        |    outcome_account_id = ?,
        |    outcome_amount = ?,
        |    income_account_id = ?,
        |    income_amount = ?,
        |    category_id = ?,
        |    payee_id = ?,
        |    comment = ?,
        |    start_date = ?,
        |    end_date = ?,
        |    interval_unit = ?,
        |    interval_step = ?,
        |    weekdays = ?,
        |    month_day = ?,
        |    occurrence_count = ?,
        |    track_from = ?,
        |    updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 18) {
          // Bind indices run in the same order as the SET list, so adding a column means
          // renumbering everything after it, including the id at the end.
          bindString(0, kind)
          bindString(1, outcomeAccountId)
          bindLong(2, outcomeAmount)
          bindString(3, incomeAccountId)
          bindLong(4, incomeAmount)
          bindString(5, categoryId)
          bindString(6, payeeId)
          bindString(7, comment)
          bindLong(8, startDate)
          bindLong(9, endDate)
          bindString(10, intervalUnit)
          bindLong(11, intervalStep)
          bindString(12, weekdays)
          bindLong(13, monthDay)
          bindLong(14, occurrenceCount)
          bindLong(15, trackFrom)
          bindLong(16, updatedAt)
          bindString(17, id)
        }
    notifyQueries(927269772) { emit ->
      emit("recurring_operation")
    }
    return result
  }

  /**
   * Marks the row instead of removing it. Because deletedAt is nullable, passing null clears
   * deleted_at and makes the row visible to selectAll and selectById again. For example,
   * softDelete(null, 200, "r1") restores r1 and stamps updated_at as 200.
   */
  public fun softDelete(
    deletedAt: Long?,
    updatedAt: Long,
    id: String,
  ): QueryResult<Long> {
    // Matches on id alone, so a row that is already soft-deleted gets its deleted_at and
    // updated_at overwritten again.
    val result = driver.execute(755748792, """UPDATE recurring_operation SET deleted_at = ?, updated_at = ? WHERE id = ?""", 3) {
          bindLong(0, deletedAt)
          bindLong(1, updatedAt)
          bindString(2, id)
        }
    // Notifies the table even when no row matched the id, so listeners may re-run with an
    // unchanged result.
    notifyQueries(755748792) { emit ->
      emit("recurring_operation")
    }
    return result
  }

  /**
   * A Query subclass that keeps the bound id. Its listeners are registered on the driver under the
   * same table name that the write methods emit, so insert, update and softDelete all cause it to
   * re-execute.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("recurring_operation", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("recurring_operation", listener = listener)
    }

    /**
     * The id is bound at index 0 on every execution. The deleted_at filter means a row vanishes
     * from this query as soon as softDelete sets a non-null time.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-305145807, """SELECT recurring_operation.id, recurring_operation.kind, recurring_operation.outcome_account_id, recurring_operation.outcome_amount, recurring_operation.income_account_id, recurring_operation.income_amount, recurring_operation.category_id, recurring_operation.payee_id, recurring_operation.comment, recurring_operation.start_date, recurring_operation.end_date, recurring_operation.interval_unit, recurring_operation.interval_step, recurring_operation.external_source, recurring_operation.external_id, recurring_operation.created_at, recurring_operation.updated_at, recurring_operation.deleted_at, recurring_operation.author_id, recurring_operation.weekdays, recurring_operation.month_day, recurring_operation.occurrence_count, recurring_operation.track_from FROM recurring_operation WHERE id = ? AND deleted_at IS NULL""", mapper, 1) {
      bindString(0, id)
    }

    /**
     * Gives the same "RecurringOperation.sq" file name and query label that selectAll passes to
     * its Query constructor.
     */
    override fun toString(): String = "RecurringOperation.sq:selectById"
  }

  /**
   * Keeps both keys so execute can choose the SQL operator for each one. That gives four possible
   * statement texts, one for each null and non-null combination of source and externalId.
   */
  private inner class SelectByExternalQuery<out T : Any>(
    public val source: String?,
    public val externalId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Subscribes under the table name rather than per key, so any write to the table re-runs this
     * query whatever external pair it was built with.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("recurring_operation", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("recurring_operation", listener = listener)
    }

    // NULL values only match with IS, so the statement is built per call and not cached
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT recurring_operation.id, recurring_operation.kind, recurring_operation.outcome_account_id, recurring_operation.outcome_amount, recurring_operation.income_account_id, recurring_operation.income_amount, recurring_operation.category_id, recurring_operation.payee_id, recurring_operation.comment, recurring_operation.start_date, recurring_operation.end_date, recurring_operation.interval_unit, recurring_operation.interval_step, recurring_operation.external_source, recurring_operation.external_id, recurring_operation.created_at, recurring_operation.updated_at, recurring_operation.deleted_at, recurring_operation.author_id, recurring_operation.weekdays, recurring_operation.month_day, recurring_operation.occurrence_count, recurring_operation.track_from FROM recurring_operation
    |WHERE external_source ${ if (source == null) "IS" else "=" } ? AND external_id ${ if (externalId == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 2) {
      // Both values are bound in every variant, including nulls, because each variant has exactly
      // two placeholders, as the count of 2 passed above says.
      bindString(0, source)
      bindString(1, externalId)
    }

    /**
     * Gives the same file-and-query label as the other queries, so this query can be identified in
     * debug output.
     */
    override fun toString(): String = "RecurringOperation.sq:selectByExternal"
  }
}
