/*
 * Reads and writes rows of the budget_allocation table through a SqlDriver, using SQLDelight query
 * objects. Each read is a generic function that takes a column-by-column mapper, plus an overload
 * that builds Budget_allocation. Each read returns one of the private inner Query classes, which
 * binds its arguments only when executed and listens on the budget_allocation table name. The two
 * writes, insert and updateAmount, go through the same driver and then notify that table name, so
 * live queries from this class are told to re-run. Cursor positions 0 to 10 follow the SELECT
 * column order, which matches the mapper parameter order.
 */
package app.moneta.core.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class BudgetAllocationQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns a lazy query for non-deleted rows that match one category and month. Columns 5, 6 and
   * 9 are read without !! because external_source, external_id and deleted_at may be NULL. Every
   * other column is asserted non-null, so a NULL in one of them throws when the row is mapped.
   */
  public fun <T : Any> selectByCategoryAndMonth(
    categoryId: String,
    month: Long,
    mapper: (
      id: String,
      category_id: String,
      month: Long,
      amount: Long,
      currency: String,
      external_source: String?,
      external_id: String?,
      created_at: Long,
      updated_at: Long,
      deleted_at: Long?,
      author_id: String,
    ) -> T,
  ): Query<T> = SelectByCategoryAndMonthQuery(categoryId, month) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9),
      cursor.getString(10)!!
    )
  }

  /**
   * Runs the same query and maps each row straight into Budget_allocation. The trailing
   * underscores on the lambda names only avoid shadowing the function parameters.
   */
  public fun selectByCategoryAndMonth(categoryId: String, month: Long):
      Query<Budget_allocation> = selectByCategoryAndMonth(categoryId, month) { id, category_id_,
      month_, amount, currency, external_source, external_id, created_at, updated_at, deleted_at,
      author_id ->
    Budget_allocation(
      id,
      category_id_,
      month_,
      amount,
      currency,
      external_source,
      external_id,
      created_at,
      updated_at,
      deleted_at,
      author_id
    )
  }

  /**
   * Returns a lazy query over an inclusive month range; SelectRangeQuery does the filtering and
   * ordering.
   */
  public fun <T : Any> selectRange(
    fromMonth: Long,
    toMonth: Long,
    mapper: (
      id: String,
      category_id: String,
      month: Long,
      amount: Long,
      currency: String,
      external_source: String?,
      external_id: String?,
      created_at: Long,
      updated_at: Long,
      deleted_at: Long?,
      author_id: String,
    ) -> T,
  ): Query<T> = SelectRangeQuery(fromMonth, toMonth) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9),
      cursor.getString(10)!!
    )
  }

  public fun selectRange(fromMonth: Long, toMonth: Long): Query<Budget_allocation> = selectRange(fromMonth,
      toMonth) { id, category_id, month__, amount, currency, external_source, external_id,
      created_at, updated_at, deleted_at, author_id ->
    Budget_allocation(
      id,
      category_id,
      month__,
      amount,
      currency,
      external_source,
      external_id,
      created_at,
      updated_at,
      deleted_at,
      author_id
    )
  }

  /**
   * Looks up rows by external source and id. Either argument may be null, and a null argument
   * matches rows where that column is NULL instead of matching nothing.
   */
  public fun <T : Any> selectByExternal(
    source: String?,
    externalId: String?,
    mapper: (
      id: String,
      category_id: String,
      month: Long,
      amount: Long,
      currency: String,
      external_source: String?,
      external_id: String?,
      created_at: Long,
      updated_at: Long,
      deleted_at: Long?,
      author_id: String,
    ) -> T,
  ): Query<T> = SelectByExternalQuery(source, externalId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9),
      cursor.getString(10)!!
    )
  }

  public fun selectByExternal(source: String?, externalId: String?):
      Query<Budget_allocation> = selectByExternal(source, externalId) { id, category_id,
      month, amount, currency, external_source_, external_id_, created_at, updated_at, deleted_at,
      author_id ->
    Budget_allocation(
      id,
      category_id,
      month,
      amount,
      currency,
      external_source_,
      external_id_,
      created_at,
      updated_at,
      deleted_at,
      author_id
    )
  }

  /**
   * Inserts one row, binding all eleven columns in the order they appear in the column list;
   * nullable fields are bound as NULL. Notification runs after execute, so listeners on the
   * budget_allocation table hear of the write only once it has been issued.
   */
  public fun insert(budget_allocation: Budget_allocation): QueryResult<Long> {
    val result = driver.execute(466399607, """
        |INSERT INTO budget_allocation (id, category_id, month, amount, currency, external_source, external_id, created_at, updated_at, deleted_at, author_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 11) {
          bindString(0, budget_allocation.id)
          bindString(1, budget_allocation.category_id)
          bindLong(2, budget_allocation.month)
          bindLong(3, budget_allocation.amount)
          bindString(4, budget_allocation.currency)
          bindString(5, budget_allocation.external_source)
          bindString(6, budget_allocation.external_id)
          bindLong(7, budget_allocation.created_at)
          bindLong(8, budget_allocation.updated_at)
          bindLong(9, budget_allocation.deleted_at)
          bindString(10, budget_allocation.author_id)
        }
    notifyQueries(466399607) { emit ->
      emit("budget_allocation")
    }
    return result
  }

  /**
   * Overwrites amount, currency and updated_at on the row with the given id. COALESCE keeps the
   * stored external_source or external_id when the matching argument is null, so passing null
   * never clears them. For example, externalSource = null on a row that already has a source keeps
   * that source. The WHERE clause does not check deleted_at.
   */
  public fun updateAmount(
    amount: Long,
    currency: String,
    externalSource: String?,
    externalId: String?,
    updatedAt: Long,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-387226945, """
        |UPDATE budget_allocation SET
        |    amount = ?,
        |    currency = ?,
        |    external_source = COALESCE(?, external_source),
        |    external_id = COALESCE(?, external_id),
        |    updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 6) {
          // Bind positions follow the order of the ? marks, so id is bound last at 5 because its
          // marker sits in the WHERE clause.
          bindLong(0, amount)
          bindString(1, currency)
          bindString(2, externalSource)
          bindString(3, externalId)
          bindLong(4, updatedAt)
          bindString(5, id)
        }
    notifyQueries(-387226945) { emit ->
      emit("budget_allocation")
    }
    return result
  }

  /**
   * Stores the category and month, so every execution, including re-runs after a table
   * notification, binds the same values.
   */
  private inner class SelectByCategoryAndMonthQuery<out T : Any>(
    public val categoryId: String,
    public val month: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listeners are keyed by table name only. A write to any budget_allocation row, even one
     * outside this category and month, therefore triggers a re-query.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("budget_allocation", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("budget_allocation", listener = listener)
    }

    /**
     * The deleted_at IS NULL condition drops soft-deleted rows, so a row whose deleted_at is set
     * is not returned even when its category and month match.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1225421272, """
    |SELECT budget_allocation.id, budget_allocation.category_id, budget_allocation.month, budget_allocation.amount, budget_allocation.currency, budget_allocation.external_source, budget_allocation.external_id, budget_allocation.created_at, budget_allocation.updated_at, budget_allocation.deleted_at, budget_allocation.author_id FROM budget_allocation WHERE category_id = ? AND month = ? AND deleted_at IS NULL
    """.trimMargin(), mapper, 2) {
      bindString(0, categoryId)
      bindLong(1, month)
    }

    override fun toString(): String = "BudgetAllocation.sq:selectByCategoryAndMonth"
  }

  private inner class SelectRangeQuery<out T : Any>(
    public val fromMonth: Long,
    public val toMonth: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("budget_allocation", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("budget_allocation", listener = listener)
    }

    /**
     * Both bounds are inclusive: fromMonth 3 and toMonth 5 returns rows for months 3, 4 and 5,
     * sorted by month and then category_id. If fromMonth is greater than toMonth, no row matches.
     * Soft-deleted rows are excluded here as well.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1345939875, """
    |SELECT budget_allocation.id, budget_allocation.category_id, budget_allocation.month, budget_allocation.amount, budget_allocation.currency, budget_allocation.external_source, budget_allocation.external_id, budget_allocation.created_at, budget_allocation.updated_at, budget_allocation.deleted_at, budget_allocation.author_id FROM budget_allocation
    |WHERE deleted_at IS NULL AND month >= ? AND month <= ?
    |ORDER BY month, category_id
    """.trimMargin(), mapper, 2) {
      bindLong(0, fromMonth)
      bindLong(1, toMonth)
    }

    override fun toString(): String = "BudgetAllocation.sq:selectRange"
  }

  private inner class SelectByExternalQuery<out T : Any>(
    public val source: String?,
    public val externalId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("budget_allocation", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("budget_allocation", listener = listener)
    }

    /**
     * A SQL "= ?" comparison bound to NULL never matches, so the operator switches to IS for each
     * null argument. For example, source null with externalId "x" yields external_source IS ? AND
     * external_id = ?. Because the SQL text varies with the arguments, null is passed in place of
     * a fixed statement identifier. Unlike the other selects, this one keeps soft-deleted rows.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT budget_allocation.id, budget_allocation.category_id, budget_allocation.month, budget_allocation.amount, budget_allocation.currency, budget_allocation.external_source, budget_allocation.external_id, budget_allocation.created_at, budget_allocation.updated_at, budget_allocation.deleted_at, budget_allocation.author_id FROM budget_allocation
    |WHERE external_source ${if (source == null) "IS" else "="} ? AND external_id ${if (externalId == null) "IS" else "="} ?
    """.trimMargin(), mapper, 2) {
      bindString(0, source)
      bindString(1, externalId)
    }

    override fun toString(): String = "BudgetAllocation.sq:selectByExternal"
  }
}
