/*
 * Reads and writes the operation and operation_tag tables through a SQLDelight SqlDriver. Read
 * methods return Query objects that run their SQL on each execution and turn each cursor row into
 * either a caller-supplied mapper result or an Operation, Operation_tag, BudgetFlows or tag-id
 * string. Write methods run one statement and then call notifyQueries with the table they touched,
 * so any Query whose listener is registered on that table is told to re-run. Operations are
 * soft-deleted through deleted_at: most reads skip rows where it is set,
 * selectByIdIncludingDeleted does not, and restore clears it again.
 */
package app.moneta.core.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class OperationQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads the 21 columns by position, 0 to 20, in the same order as the SELECT list in
   * SelectByIdQuery and the mapper's parameters; adding or reordering a column means changing all
   * three together. Columns 0, 1, 2, 14, 15 and 17 are asserted non-null with !!, so a NULL stored
   * in one of them throws when the row is mapped rather than when the query is built. The other
   * columns are passed through as nullable values.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    kind: String,
    date: Long,
    outcome_account_id: String?,
    outcome_amount: Long?,
    income_account_id: String?,
    income_amount: Long?,
    category_id: String?,
    payee_id: String?,
    comment: String?,
    recurring_operation_id: String?,
    original_payee: String?,
    external_source: String?,
    external_id: String?,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long?,
    author_id: String,
    original_amount: Long?,
    original_currency: String?,
    conversion_source: String?,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3),
      cursor.getLong(4),
      cursor.getString(5),
      cursor.getLong(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16),
      cursor.getString(17)!!,
      cursor.getLong(18),
      cursor.getString(19),
      cursor.getString(20)
    )
  }

  /**
   * Passes each column straight into Operation in the same order. The lambda's first parameter is
   * named id_ because the method's own parameter is already called id.
   */
  public fun selectById(id: String): Query<Operation> = selectById(id, { id_, kind, date, outcome_account_id, outcome_amount, income_account_id, income_amount, category_id, payee_id, comment, recurring_operation_id, original_payee, external_source, external_id, created_at, updated_at, deleted_at, author_id, original_amount, original_currency, conversion_source ->
    Operation(
      id_,
      kind,
      date,
      outcome_account_id,
      outcome_amount,
      income_account_id,
      income_amount,
      category_id,
      payee_id,
      comment,
      recurring_operation_id,
      original_payee,
      external_source,
      external_id,
      created_at,
      updated_at,
      deleted_at,
      author_id,
      original_amount,
      original_currency,
      conversion_source
    )
  }
  )

  /**
   * Same column mapping as selectById, but the SQL has no deleted_at condition, so a soft-deleted
   * operation is still returned with its deleted_at value filled in.
   */
  public fun <T : Any> selectByIdIncludingDeleted(id: String, mapper: (
    id: String,
    kind: String,
    date: Long,
    outcome_account_id: String?,
    outcome_amount: Long?,
    income_account_id: String?,
    income_amount: Long?,
    category_id: String?,
    payee_id: String?,
    comment: String?,
    recurring_operation_id: String?,
    original_payee: String?,
    external_source: String?,
    external_id: String?,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long?,
    author_id: String,
    original_amount: Long?,
    original_currency: String?,
    conversion_source: String?,
  ) -> T): Query<T> = SelectByIdIncludingDeletedQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3),
      cursor.getLong(4),
      cursor.getString(5),
      cursor.getLong(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16),
      cursor.getString(17)!!,
      cursor.getLong(18),
      cursor.getString(19),
      cursor.getString(20)
    )
  }

  /**
   * Builds an Operation from every column. It uses the id_ name for the same reason as the plain
   * selectById overload.
   */
  public fun selectByIdIncludingDeleted(id: String): Query<Operation> =
      selectByIdIncludingDeleted(id, { id_, kind, date, outcome_account_id, outcome_amount,
      income_account_id, income_amount, category_id, payee_id, comment, recurring_operation_id,
      original_payee, external_source, external_id, created_at, updated_at, deleted_at, author_id,
      original_amount, original_currency, conversion_source ->
    Operation(
      id_,
      kind,
      date,
      outcome_account_id,
      outcome_amount,
      income_account_id,
      income_amount,
      category_id,
      payee_id,
      comment,
      recurring_operation_id,
      original_payee,
      external_source,
      external_id,
      created_at,
      updated_at,
      deleted_at,
      author_id,
      original_amount,
      original_currency,
      conversion_source
    )
  }
  )

  /**
   * Either argument may be null. SelectByExternalQuery then writes IS instead of =, so a null
   * matches rows whose column is NULL instead of matching nothing. For example, source = null and
   * externalId = "x" produces "external_source IS ? AND external_id = ?". More than one row can
   * come back, because this code does not enforce uniqueness.
   */
  public fun <T : Any> selectByExternal(
    source: String?,
    externalId: String?,
    mapper: (
      id: String,
      kind: String,
      date: Long,
      outcome_account_id: String?,
      outcome_amount: Long?,
      income_account_id: String?,
      income_amount: Long?,
      category_id: String?,
      payee_id: String?,
      comment: String?,
      recurring_operation_id: String?,
      original_payee: String?,
      external_source: String?,
      external_id: String?,
      created_at: Long,
      updated_at: Long,
      deleted_at: Long?,
      author_id: String,
      original_amount: Long?,
      original_currency: String?,
      conversion_source: String?,
    ) -> T,
  ): Query<T> = SelectByExternalQuery(source, externalId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3),
      cursor.getLong(4),
      cursor.getString(5),
      cursor.getLong(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16),
      cursor.getString(17)!!,
      cursor.getLong(18),
      cursor.getString(19),
      cursor.getString(20)
    )
  }

  /**
   * The lambda parameter is named external_id_ so it does not clash with the externalId argument.
   */
  public fun selectByExternal(source: String?, externalId: String?): Query<Operation> =
      selectByExternal(source, externalId, { id, kind, date, outcome_account_id, outcome_amount,
      income_account_id, income_amount, category_id, payee_id, comment, recurring_operation_id,
      original_payee, external_source, external_id_, created_at, updated_at, deleted_at, author_id,
      original_amount, original_currency, conversion_source ->
    Operation(
      id,
      kind,
      date,
      outcome_account_id,
      outcome_amount,
      income_account_id,
      income_amount,
      category_id,
      payee_id,
      comment,
      recurring_operation_id,
      original_payee,
      external_source,
      external_id_,
      created_at,
      updated_at,
      deleted_at,
      author_id,
      original_amount,
      original_currency,
      conversion_source
    )
  }
  )

  /**
   * Every nullable filter is switched off when it is null. onlyUncategorized is switched off at 0,
   * and any other value keeps only rows with no category. The filters combine with AND,
   * soft-deleted rows are always left out, and rows come back newest date first. Ties are broken
   * by created_at and then id, both descending, which gives a stable order.
   */
  public fun <T : Any> selectFiltered(
    accountId: String?,
    categoryId: String?,
    onlyUncategorized: Long,
    payeeId: String?,
    fromDate: Long?,
    toDate: Long?,
    kind: String?,
    tagId: String?,
    mapper: (
      id: String,
      kind: String,
      date: Long,
      outcome_account_id: String?,
      outcome_amount: Long?,
      income_account_id: String?,
      income_amount: Long?,
      category_id: String?,
      payee_id: String?,
      comment: String?,
      recurring_operation_id: String?,
      original_payee: String?,
      external_source: String?,
      external_id: String?,
      created_at: Long,
      updated_at: Long,
      deleted_at: Long?,
      author_id: String,
      original_amount: Long?,
      original_currency: String?,
      conversion_source: String?,
    ) -> T,
  ): Query<T> = SelectFilteredQuery(accountId, categoryId, onlyUncategorized, payeeId, fromDate,
      toDate, kind, tagId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3),
      cursor.getLong(4),
      cursor.getString(5),
      cursor.getLong(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16),
      cursor.getString(17)!!,
      cursor.getLong(18),
      cursor.getString(19),
      cursor.getString(20)
    )
  }

  /**
   * kind_, category_id_ and payee_id_ are renamed so they do not shadow the filter arguments kind,
   * categoryId and payeeId.
   */
  public fun selectFiltered(
    accountId: String?,
    categoryId: String?,
    onlyUncategorized: Long,
    payeeId: String?,
    fromDate: Long?,
    toDate: Long?,
    kind: String?,
    tagId: String?,
  ): Query<Operation> = selectFiltered(accountId, categoryId, onlyUncategorized, payeeId,
      fromDate, toDate, kind, tagId, { id, kind_, date, outcome_account_id, outcome_amount,
      income_account_id, income_amount, category_id_, payee_id_, comment, recurring_operation_id,
      original_payee, external_source, external_id, created_at, updated_at, deleted_at, author_id,
      original_amount, original_currency, conversion_source ->
    Operation(
      id,
      kind_,
      date,
      outcome_account_id,
      outcome_amount,
      income_account_id,
      income_amount,
      category_id_,
      payee_id_,
      comment,
      recurring_operation_id,
      original_payee,
      external_source,
      external_id,
      created_at,
      updated_at,
      deleted_at,
      author_id,
      original_amount,
      original_currency,
      conversion_source
    )
  }
  )

  /**
   * Returns one pair for each operation_tag row whose operation exists and is not soft-deleted.
   * The join therefore hides the tags of deleted operations without removing them. The query
   * listens on both operation_tag and operation, so it re-runs after tag changes and after soft
   * deletes or restores.
   */
  public fun <T : Any> selectAllTags(mapper: (operation_id: String, tag_id: String) -> T):
      Query<T> = Query(-1_533_502_188, arrayOf("operation_tag", "operation"), driver,
      "Operation.sq", "selectAllTags",
      """
      |SELECT ot.operation_id, ot.tag_id
      |FROM operation_tag ot
      |JOIN operation o ON o.id = ot.operation_id
      |WHERE o.deleted_at IS NULL
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun selectAllTags(): Query<Operation_tag> = selectAllTags({ operation_id, tag_id ->
    Operation_tag(
      operation_id,
      tag_id
    )
  }
  )

  /**
   * Returns only the tag ids for one operation and does not look at the operation row or its
   * deleted_at. It listens only on operation_tag, so changes to the operation row alone do not
   * make it re-run.
   */
  public fun selectTagsFor(operationId: String): Query<String> = SelectTagsForQuery(operationId) {
      cursor ->
    cursor.getString(0)!!
  }

  /**
   * Sums amounts per account currency in two halves joined by UNION ALL. The first half sums
   * outcome_amount leaving budgeted accounts, and the second sums income_amount entering them.
   * month is integer division of date by 100, so date values 1234 and 1299 both fall into group
   * 12. A TRANSFER is kept only when the account on the other side has in_budget = 0. A transfer
   * between two budgeted accounts is dropped from both halves, and one whose other account is
   * missing is dropped because the NULL comparison fails. amount is nullable because SUM over only
   * NULL amounts yields NULL.
   */
  public fun <T : Any> budgetFlows(mapper: (
    month: Long,
    kind: String,
    direction: String,
    category_id: String?,
    currency: String,
    amount: Long?,
  ) -> T): Query<T> = Query(-144_209_258, arrayOf("operation", "account"), driver,
      "Operation.sq", "budgetFlows",
      """
      |SELECT o.date / 100 AS month, o.kind, 'OUTFLOW' AS direction, o.category_id, a.currency,
      |       CAST(SUM(o.outcome_amount) AS INTEGER) AS amount
      |FROM operation o
      |JOIN account a ON a.id = o.outcome_account_id
      |LEFT JOIN account other ON other.id = o.income_account_id
      |WHERE o.deleted_at IS NULL AND a.deleted_at IS NULL AND a.in_budget = 1
      |  AND (o.kind <> 'TRANSFER' OR other.in_budget = 0)
      |GROUP BY month, o.kind, o.category_id, a.currency
      |UNION ALL
      |SELECT o.date / 100 AS month, o.kind, 'INFLOW' AS direction, o.category_id, a.currency,
      |       CAST(SUM(o.income_amount) AS INTEGER) AS amount
      |FROM operation o
      |JOIN account a ON a.id = o.income_account_id
      |LEFT JOIN account other ON other.id = o.outcome_account_id
      |WHERE o.deleted_at IS NULL AND a.deleted_at IS NULL AND a.in_budget = 1
      |  AND (o.kind <> 'TRANSFER' OR other.in_budget = 0)
      |GROUP BY month, o.kind, o.category_id, a.currency
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getLong(5)
    )
  }

  /**
   * Wraps each grouped row in BudgetFlows without changing any field.
   */
  public fun budgetFlows(): Query<BudgetFlows> = budgetFlows({ month, kind, direction, category_id,
      currency, amount ->
    BudgetFlows(
      month,
      kind,
      direction,
      category_id,
      currency,
      amount
    )
  }
  )

  /**
   * Writes every column of the given Operation, including id, timestamps and deleted_at, exactly
   * as the caller set them; nothing is defaulted here. Binding a null through bindString or
   * bindLong stores SQL NULL.
   */
  public fun insert(operation: Operation): QueryResult<Long> {
    // The 21 passed here must match the number of ? placeholders, and the bind indices 0 to 20
    // must follow the column list order.
    val result = driver.execute(1_438_069_539,
        """INSERT INTO operation (id, kind, date, outcome_account_id, outcome_amount, income_account_id, income_amount, category_id, payee_id, comment, recurring_operation_id, original_payee, external_source, external_id, created_at, updated_at, deleted_at, author_id, original_amount, original_currency, conversion_source) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""", 21) {
          bindString(0, operation.id)
          bindString(1, operation.kind)
          bindLong(2, operation.date)
          bindString(3, operation.outcome_account_id)
          bindLong(4, operation.outcome_amount)
          bindString(5, operation.income_account_id)
          bindLong(6, operation.income_amount)
          bindString(7, operation.category_id)
          bindString(8, operation.payee_id)
          bindString(9, operation.comment)
          bindString(10, operation.recurring_operation_id)
          bindString(11, operation.original_payee)
          bindString(12, operation.external_source)
          bindString(13, operation.external_id)
          bindLong(14, operation.created_at)
          bindLong(15, operation.updated_at)
          bindLong(16, operation.deleted_at)
          bindString(17, operation.author_id)
          bindLong(18, operation.original_amount)
          bindString(19, operation.original_currency)
          bindString(20, operation.conversion_source)
        }
    // Notification happens only after the statement has run, so queries listening on operation
    // re-read data that already includes the new row. Tag listeners are not notified here.
    notifyQueries(1_438_069_539) { emit ->
      emit("operation")
    }
    return result
  }

  /**
   * Rewrites only the editable fields. id, created_at, author_id, deleted_at,
   * recurring_operation_id, original_payee and the external source and id are left unchanged. The
   * WHERE clause does not check deleted_at, so a soft-deleted row is updated too. The result is
   * the driver's count of affected rows, which is 0 when the id is unknown.
   */
  public fun update(
    kind: String,
    date: Long,
    outcomeAccountId: String?,
    outcomeAmount: Long?,
    incomeAccountId: String?,
    incomeAmount: Long?,
    categoryId: String?,
    payeeId: String?,
    comment: String?,
    originalAmount: Long?,
    originalCurrency: String?,
    conversionSource: String?,
    updatedAt: Long,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(1_783_015_731,
        """
        |UPDATE operation SET
        |    kind = ?,
        |    date = ?,
        |    outcome_account_id = ?,
        |    outcome_amount = ?,
        |    income_account_id = ?,
        |    income_amount = ?,
        |    category_id = ?,
        |    payee_id = ?,
        |    comment = ?,
        |    original_amount = ?,
        |    original_currency = ?,
        |    conversion_source = ?,
        |    updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 14) {
          // Bind positions follow the SET list from 0 to 12, with the id for the WHERE clause
          // bound last at 13, matching the parameter order of this method.
          bindString(0, kind)
          bindLong(1, date)
          bindString(2, outcomeAccountId)
          bindLong(3, outcomeAmount)
          bindString(4, incomeAccountId)
          bindLong(5, incomeAmount)
          bindString(6, categoryId)
          bindString(7, payeeId)
          bindString(8, comment)
          bindLong(9, originalAmount)
          bindString(10, originalCurrency)
          bindString(11, conversionSource)
          bindLong(12, updatedAt)
          bindString(13, id)
        }
    notifyQueries(1_783_015_731) { emit ->
      emit("operation")
    }
    return result
  }

  /**
   * Marks the row instead of removing it, so its operation_tag rows stay in place. deletedAt is
   * nullable, so passing null clears the mark just as restore does.
   */
  public fun softDelete(
    deletedAt: Long?,
    updatedAt: Long,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(367_282_655,
        """UPDATE operation SET deleted_at = ?, updated_at = ? WHERE id = ?""", 3) {
          bindLong(0, deletedAt)
          bindLong(1, updatedAt)
          bindString(2, id)
        }
    notifyQueries(367_282_655) { emit ->
      emit("operation")
    }
    return result
  }

  /**
   * Clears deleted_at and bumps updated_at, making the row visible again to selectById,
   * selectFiltered, selectAllTags and budgetFlows.
   */
  public fun restore(updatedAt: Long, id: String): QueryResult<Long> {
    val result = driver.execute(770_862_948,
        """UPDATE operation SET deleted_at = NULL, updated_at = ? WHERE id = ?""", 2) {
          bindLong(0, updatedAt)
          bindString(1, id)
        }
    notifyQueries(770_862_948) { emit ->
      emit("operation")
    }
    return result
  }

  /**
   * Adds a single link. Only operation_tag listeners are notified, and this covers selectFiltered,
   * selectAllTags and selectTagsFor, because each of them registers on that table.
   */
  public fun insertTag(operationId: String, tagId: String): QueryResult<Long> {
    val result = driver.execute(-769_057_417,
        """INSERT INTO operation_tag (operation_id, tag_id) VALUES (?, ?)""", 2) {
          bindString(0, operationId)
          bindString(1, tagId)
        }
    notifyQueries(-769_057_417) { emit ->
      emit("operation_tag")
    }
    return result
  }

  /**
   * Removes every tag link of the operation in one statement and affects zero rows when it has
   * none. The operation row itself is not touched.
   */
  public fun deleteTagsFor(operationId: String): QueryResult<Long> {
    val result = driver.execute(1_197_297_179,
        """DELETE FROM operation_tag WHERE operation_id = ?""", 1) {
          bindString(0, operationId)
        }
    notifyQueries(1_197_297_179) { emit ->
      emit("operation_tag")
    }
    return result
  }

  /**
   * Holds the id so the SQL can be re-run with the same binding each time a listener on operation
   * fires.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("operation", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("operation", listener = listener)
    }

    /**
     * Besides matching the id, this query filters out soft-deleted rows, so a deleted operation
     * yields no row.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-693_611_944,
        """
        |SELECT operation.id, operation.kind, operation.date, operation.outcome_account_id, operation.outcome_amount, operation.income_account_id, operation.income_amount, operation.category_id, operation.payee_id, operation.comment, operation.recurring_operation_id, operation.original_payee, operation.external_source, operation.external_id, operation.created_at, operation.updated_at, operation.deleted_at, operation.author_id, operation.original_amount, operation.original_currency, operation.conversion_source FROM operation WHERE id = ? AND deleted_at IS NULL
        """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    /**
     * This label is what appears when the Query is printed, for example in logs.
     */
    override fun toString(): String = "Operation.sq:selectById"
  }

  private inner class SelectByIdIncludingDeletedQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("operation", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("operation", listener = listener)
    }

    /**
     * The SQL lacks the deleted_at condition that selectById has, and that is the only difference
     * between the two.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_319_265_428,
        """SELECT operation.id, operation.kind, operation.date, operation.outcome_account_id, operation.outcome_amount, operation.income_account_id, operation.income_amount, operation.category_id, operation.payee_id, operation.comment, operation.recurring_operation_id, operation.original_payee, operation.external_source, operation.external_id, operation.created_at, operation.updated_at, operation.deleted_at, operation.author_id, operation.original_amount, operation.original_currency, operation.conversion_source FROM operation WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Operation.sq:selectByIdIncludingDeleted"
  }

  private inner class SelectByExternalQuery<out T : Any>(
    public val source: String?,
    public val externalId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("operation", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("operation", listener = listener)
    }

    /**
     * The SQL text changes depending on which arguments are null, and the identifier passed to
     * executeQuery is null instead of a fixed number.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
        |SELECT operation.id, operation.kind, operation.date, operation.outcome_account_id, operation.outcome_amount, operation.income_account_id, operation.income_amount, operation.category_id, operation.payee_id, operation.comment, operation.recurring_operation_id, operation.original_payee, operation.external_source, operation.external_id, operation.created_at, operation.updated_at, operation.deleted_at, operation.author_id, operation.original_amount, operation.original_currency, operation.conversion_source FROM operation
        |WHERE external_source ${if (source == null) "IS" else "="} ? AND external_id ${if (externalId == null) "IS" else "="} ?
        """.trimMargin(), mapper, 2) {
      // A null bound here meets an IS operator, so it matches NULL columns rather than making the
      // comparison fail.
      bindString(0, source)
      bindString(1, externalId)
    }

    override fun toString(): String = "Operation.sq:selectByExternal"
  }

  private inner class SelectFilteredQuery<out T : Any>(
    public val accountId: String?,
    public val categoryId: String?,
    public val onlyUncategorized: Long,
    public val payeeId: String?,
    public val fromDate: Long?,
    public val toDate: Long?,
    public val kind: String?,
    public val tagId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on operation_tag as well as operation, because the tag filter reads operation_tag
     * through EXISTS.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("operation", "operation_tag", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("operation", "operation_tag", listener = listener)
    }

    /**
     * Each optional filter has the form "? IS NULL OR column op ?", so its value is bound twice:
     * once to test whether the filter is off and once for the comparison. The account filter takes
     * three slots, giving 16 in total. When a value is null the switch from = to IS only keeps the
     * SQL valid, because the leading "? IS NULL" already makes that clause true.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
        |SELECT operation.id, operation.kind, operation.date, operation.outcome_account_id, operation.outcome_amount, operation.income_account_id, operation.income_amount, operation.category_id, operation.payee_id, operation.comment, operation.recurring_operation_id, operation.original_payee, operation.external_source, operation.external_id, operation.created_at, operation.updated_at, operation.deleted_at, operation.author_id, operation.original_amount, operation.original_currency, operation.conversion_source FROM operation
        |WHERE deleted_at IS NULL
        |  AND (? IS NULL OR outcome_account_id ${if (accountId == null) "IS" else "="} ? OR income_account_id ${if (accountId == null) "IS" else "="} ?)
        |  AND (? IS NULL OR category_id ${if (categoryId == null) "IS" else "="} ?)
        |  AND (? = 0 OR category_id IS NULL)
        |  AND (? IS NULL OR payee_id ${if (payeeId == null) "IS" else "="} ?)
        |  AND (? IS NULL OR date >= ?)
        |  AND (? IS NULL OR date <= ?)
        |  AND (? IS NULL OR kind ${if (kind == null) "IS" else "="} ?)
        |  AND (? IS NULL OR EXISTS (SELECT 1 FROM operation_tag t WHERE t.operation_id = operation.id AND t.tag_id ${if (tagId == null) "IS" else "="} ?))
        |ORDER BY date DESC, created_at DESC, id DESC
        """.trimMargin(), mapper, 16) {
      // For accountId "a1", all three slots get "a1", so a row matches when either its outcome or
      // its income account is "a1".
      bindString(0, accountId)
      bindString(1, accountId)
      bindString(2, accountId)
      bindString(3, categoryId)
      bindString(4, categoryId)
      // onlyUncategorized has one slot. If it is non-zero and categoryId is also set, a row would
      // need category_id equal to categoryId and also NULL, so no row is returned.
      bindLong(5, onlyUncategorized)
      bindString(6, payeeId)
      bindString(7, payeeId)
      // fromDate and toDate are both inclusive bounds, compared against the raw date value.
      bindLong(8, fromDate)
      bindLong(9, fromDate)
      bindLong(10, toDate)
      bindLong(11, toDate)
      bindString(12, kind)
      bindString(13, kind)
      // With a tagId, an operation is kept if at least one of its operation_tag rows has that tag,
      // and it appears once however many rows match.
      bindString(14, tagId)
      bindString(15, tagId)
    }

    override fun toString(): String = "Operation.sq:selectFiltered"
  }

  /**
   * Holds the operation id for re-running the lookup when operation_tag changes.
   */
  private inner class SelectTagsForQuery<out T : Any>(
    public val operationId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("operation_tag", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("operation_tag", listener = listener)
    }

    /**
     * Returns the tag ids in whatever order the database yields, since the SQL has no ORDER BY.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2_125_525_418,
        """SELECT tag_id FROM operation_tag WHERE operation_id = ?""", mapper, 1) {
      bindString(0, operationId)
    }

    override fun toString(): String = "Operation.sq:selectTagsFor"
  }
}
