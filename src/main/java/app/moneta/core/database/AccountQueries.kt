/*
 * Wraps SQL access to the account table for an SqlDriver. Read methods build Query objects that
 * run their SELECT when executed and turn each cursor row into a type the caller chooses. Write
 * methods run an INSERT or UPDATE at once and then notify listeners of the account table.
 * Whole-row reads share one 24-column order, which each mapper lambda consumes by cursor index,
 * and the convenience overloads plug in the Account or AccountBalances constructor. Deletion is
 * soft, by setting deleted_at, which selectAll, selectById and accountBalances filter out;
 * countLiveReferences listens only to operation and recurring_operation, so account writes here do
 * not re-run it.
 */
package app.moneta.core.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Gets its driver and notifyQueries from TransacterImpl, and every method here uses them. An
 * instance keeps no other state, so each call reads or writes the database directly.
 */
class AccountQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns a Query over live accounts (deleted_at IS NULL), registered on the account table so
   * its listeners fire after insert, the updates or softDelete. The mapper receives columns in
   * SELECT order. Non-null columns are read with !!, so a NULL in any of them throws while
   * mapping, and the nullable term, external and rate fields arrive as null when unset.
   */
  public fun <T : Any> selectAll(mapper: (
    id: kotlin.String,
    name: kotlin.String,
    type: kotlin.String,
    currency: kotlin.String,
    in_budget: kotlin.Long,
    archived: kotlin.Long,
    start_balance: kotlin.Long,
    start_date: kotlin.Long,
    terms_interest_rate: kotlin.Long?,
    terms_start_date: kotlin.Long?,
    terms_period_count: kotlin.Long?,
    terms_period_unit: kotlin.String?,
    terms_capitalization: kotlin.Long?,
    terms_payoff_step: kotlin.Long?,
    terms_payoff_unit: kotlin.String?,
    external_source: kotlin.String?,
    external_id: kotlin.String?,
    created_at: kotlin.Long,
    updated_at: kotlin.Long,
    deleted_at: kotlin.Long?,
    author_id: kotlin.String,
    rate_bank: kotlin.String?,
    payment_system: kotlin.String?,
    count_in_savings: kotlin.Long,
  ) -> T): Query<T> = Query(1457581589, arrayOf("account"), driver, "Account.sq", "selectAll", """
  |SELECT account.id, account.name, account.type, account.currency, account.in_budget, account.archived, account.start_balance, account.start_date, account.terms_interest_rate, account.terms_start_date, account.terms_period_count, account.terms_period_unit, account.terms_capitalization, account.terms_payoff_step, account.terms_payoff_unit, account.external_source, account.external_id, account.created_at, account.updated_at, account.deleted_at, account.author_id, account.rate_bank, account.payment_system, account.count_in_savings FROM account WHERE deleted_at IS NULL
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getLong(9),
      cursor.getLong(10),
      cursor.getString(11),
      cursor.getLong(12),
      cursor.getLong(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getLong(17)!!,
      cursor.getLong(18)!!,
      cursor.getLong(19),
      cursor.getString(20)!!,
      cursor.getString(21),
      cursor.getString(22),
      cursor.getLong(23)!!
    )
  }

  /**
   * Maps each row straight into Account, whose constructor must take the 24 values in the same
   * order as the mapper parameters.
   */
  public fun selectAll(): Query<Account> = selectAll(::Account)

  /**
   * Same row mapping as selectAll, limited to one id and still excluding soft-deleted rows, so a
   * deleted or unknown id gives an empty result.
   */
  public fun <T : Any> selectById(id: kotlin.String, mapper: (
    id: kotlin.String,
    name: kotlin.String,
    type: kotlin.String,
    currency: kotlin.String,
    in_budget: kotlin.Long,
    archived: kotlin.Long,
    start_balance: kotlin.Long,
    start_date: kotlin.Long,
    terms_interest_rate: kotlin.Long?,
    terms_start_date: kotlin.Long?,
    terms_period_count: kotlin.Long?,
    terms_period_unit: kotlin.String?,
    terms_capitalization: kotlin.Long?,
    terms_payoff_step: kotlin.Long?,
    terms_payoff_unit: kotlin.String?,
    external_source: kotlin.String?,
    external_id: kotlin.String?,
    created_at: kotlin.Long,
    updated_at: kotlin.Long,
    deleted_at: kotlin.Long?,
    author_id: kotlin.String,
    rate_bank: kotlin.String?,
    payment_system: kotlin.String?,
    count_in_savings: kotlin.Long,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getLong(9),
      cursor.getLong(10),
      cursor.getString(11),
      cursor.getLong(12),
      cursor.getLong(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getLong(17)!!,
      cursor.getLong(18)!!,
      cursor.getLong(19),
      cursor.getString(20)!!,
      cursor.getString(21),
      cursor.getString(22),
      cursor.getLong(23)!!
    )
  }

  public fun selectById(id: kotlin.String): Query<Account> = selectById(id, ::Account)

  /**
   * Looks up accounts by external source and external id. Unlike selectById, the SQL has no
   * deleted_at condition, so soft-deleted accounts are returned as well, and a null argument
   * matches rows whose column is NULL.
   */
  public fun <T : Any> selectByExternal(
    source: kotlin.String?,
    externalId: kotlin.String?,
    mapper: (
      id: kotlin.String,
      name: kotlin.String,
      type: kotlin.String,
      currency: kotlin.String,
      in_budget: kotlin.Long,
      archived: kotlin.Long,
      start_balance: kotlin.Long,
      start_date: kotlin.Long,
      terms_interest_rate: kotlin.Long?,
      terms_start_date: kotlin.Long?,
      terms_period_count: kotlin.Long?,
      terms_period_unit: kotlin.String?,
      terms_capitalization: kotlin.Long?,
      terms_payoff_step: kotlin.Long?,
      terms_payoff_unit: kotlin.String?,
      external_source: kotlin.String?,
      external_id: kotlin.String?,
      created_at: kotlin.Long,
      updated_at: kotlin.Long,
      deleted_at: kotlin.Long?,
      author_id: kotlin.String,
      rate_bank: kotlin.String?,
      payment_system: kotlin.String?,
      count_in_savings: kotlin.Long,
    ) -> T,
  ): Query<T> = SelectByExternalQuery(source, externalId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getLong(9),
      cursor.getLong(10),
      cursor.getString(11),
      cursor.getLong(12),
      cursor.getLong(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getLong(17)!!,
      cursor.getLong(18)!!,
      cursor.getLong(19),
      cursor.getString(20)!!,
      cursor.getString(21),
      cursor.getString(22),
      cursor.getLong(23)!!
    )
  }

  public fun selectByExternal(source: kotlin.String?, externalId: kotlin.String?): Query<Account>
      = selectByExternal(source, externalId, ::Account)

  /**
   * Yields one number: live operations plus live recurring operations that reference the account
   * on either side. Example: two operations paying out of it, one operation both out of and into
   * it, and one recurring income into it give 2 + 1 + 1 = 4, because the OR counts the
   * self-transfer once.
   */
  public fun countLiveReferences(id: kotlin.String?): Query<kotlin.Long> = CountLiveReferencesQuery(id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Gives each live account's id, currency and balance as of asOf. The balance is start_balance
   * plus live incoming amounts minus live outgoing amounts, and with asOf null every live
   * operation counts regardless of date.
   */
  public fun <T : Any> accountBalances(asOf: kotlin.Long?, mapper: (
    id: kotlin.String,
    currency: kotlin.String,
    balance: kotlin.Long,
  ) -> T): Query<T> = AccountBalancesQuery(asOf) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!
    )
  }

  public fun accountBalances(asOf: kotlin.Long?): Query<AccountBalances> = accountBalances(asOf,
      ::AccountBalances)

  /**
   * Writes all 24 columns from the Account, deleted_at included, so an Account carrying a
   * deleted_at value is stored already soft-deleted. The statement runs before listeners are told,
   * so a query re-run on notification sees the new row.
   */
  public fun insert(account: Account): QueryResult<Long> {
    // The 24 passed with the SQL is the number of placeholders, one per column, and must match the
    // binds below.
    val result = driver.execute(1422330281, """
        |INSERT INTO account (id, name, type, currency, in_budget, archived, start_balance, start_date, terms_interest_rate, terms_start_date, terms_period_count, terms_period_unit, terms_capitalization, terms_payoff_step, terms_payoff_unit, external_source, external_id, created_at, updated_at, deleted_at, author_id, rate_bank, payment_system, count_in_savings) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 24) {
      // Bind indexes are zero-based and follow the column list order exactly; swapping two lines
      // would store values in the wrong columns without any error when the types agree.
      bindString(0, account.id)
      bindString(1, account.name)
      bindString(2, account.type)
      bindString(3, account.currency)
      bindLong(4, account.in_budget)
      bindLong(5, account.archived)
      bindLong(6, account.start_balance)
      bindLong(7, account.start_date)
      bindLong(8, account.terms_interest_rate)
      bindLong(9, account.terms_start_date)
      bindLong(10, account.terms_period_count)
      bindString(11, account.terms_period_unit)
      bindLong(12, account.terms_capitalization)
      bindLong(13, account.terms_payoff_step)
      bindString(14, account.terms_payoff_unit)
      bindString(15, account.external_source)
      bindString(16, account.external_id)
      bindLong(17, account.created_at)
      bindLong(18, account.updated_at)
      bindLong(19, account.deleted_at)
      bindString(20, account.author_id)
      bindString(21, account.rate_bank)
      bindString(22, account.payment_system)
      bindLong(23, account.count_in_savings)
    }
    // Notifies the queries listening on account: selectAll, selectById, selectByExternal and
    // accountBalances, but not countLiveReferences.
    notifyQueries(1422330281) { emit ->
      emit("account")
    }
    return result
  }

  /**
   * Overwrites the editable fields of one account by id and stamps updatedAt. external_source,
   * external_id, created_at, author_id, rate_bank, payment_system, count_in_savings and deleted_at
   * keep their values. The WHERE clause has no deleted_at check, so a soft-deleted row is updated
   * too, and an unknown id changes nothing.
   */
  public fun update(
    name: kotlin.String,
    type: kotlin.String,
    currency: kotlin.String,
    inBudget: kotlin.Long,
    archived: kotlin.Long,
    startBalance: kotlin.Long,
    startDate: kotlin.Long,
    termsInterestRate: kotlin.Long?,
    termsStartDate: kotlin.Long?,
    termsPeriodCount: kotlin.Long?,
    termsPeriodUnit: kotlin.String?,
    termsCapitalization: kotlin.Long?,
    termsPayoffStep: kotlin.Long?,
    termsPayoffUnit: kotlin.String?,
    updatedAt: kotlin.Long,
    id: kotlin.String,
  ): QueryResult<Long> {
    // The count of 16 must equal the placeholders: fifteen SET values plus the id.
    val result = driver.execute(1767276473, """
        |UPDATE account SET
        |    name = ?,
        |    type = ?,
        |    currency = ?,
        |    in_budget = ?,
        |    archived = ?,
        |    start_balance = ?,
        |    start_date = ?,
        |    terms_interest_rate = ?,
        |    terms_start_date = ?,
        |    terms_period_count = ?,
        |    terms_period_unit = ?,
        |    terms_capitalization = ?,
        |    terms_payoff_step = ?,
        |    terms_payoff_unit = ?,
        |    updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 16) {
      bindString(0, name)
      bindString(1, type)
      bindString(2, currency)
      bindLong(3, inBudget)
      bindLong(4, archived)
      bindLong(5, startBalance)
      bindLong(6, startDate)
      bindLong(7, termsInterestRate)
      bindLong(8, termsStartDate)
      bindLong(9, termsPeriodCount)
      bindString(10, termsPeriodUnit)
      bindLong(11, termsCapitalization)
      bindLong(12, termsPayoffStep)
      bindString(13, termsPayoffUnit)
      bindLong(14, updatedAt)
      // id is bound last because its placeholder is in the WHERE clause after the fifteen SET
      // values.
      bindString(15, id)
    }
    notifyQueries(1767276473) { emit ->
      emit("account")
    }
    return result
  }

  /**
   * Changes only rate_bank and payment_system besides updated_at; passing null for either clears
   * that column.
   */
  public fun updateRateSettings(
    rateBank: kotlin.String?,
    paymentSystem: kotlin.String?,
    updatedAt: kotlin.Long,
    id: kotlin.String,
  ): QueryResult<Long> {
    val result = driver.execute(-529362052, """
        |UPDATE account SET rate_bank = ?, payment_system = ?, updated_at = ? WHERE id = ?
        """.trimMargin(), 4) {
      bindString(0, rateBank)
      bindString(1, paymentSystem)
      bindLong(2, updatedAt)
      bindString(3, id)
    }
    notifyQueries(-529362052) { emit ->
      emit("account")
    }
    return result
  }

  /**
   * Sets count_in_savings for one account, touching no other field apart from updated_at.
   */
  public fun updateCountInSavings(
    value: kotlin.Long,
    updatedAt: kotlin.Long,
    id: kotlin.String,
  ): QueryResult<Long> {
    val result = driver.execute(-1730889826, """
        |UPDATE account SET count_in_savings = ?, updated_at = ? WHERE id = ?
        """.trimMargin(), 3) {
      bindLong(0, value)
      bindLong(1, updatedAt)
      bindString(2, id)
    }
    notifyQueries(-1730889826) { emit ->
      emit("account")
    }
    return result
  }

  /**
   * Marks one account deleted by storing a timestamp instead of removing the row; selectAll,
   * selectById and accountBalances then skip it. Because deletedAt is nullable, passing null
   * clears the mark and makes the account visible to those queries again.
   */
  public fun softDelete(deletedAt: kotlin.Long?, updatedAt: kotlin.Long, id: kotlin.String):
      QueryResult<Long> {
    val result = driver.execute(-998675099, """
        |UPDATE account SET deleted_at = ?, updated_at = ? WHERE id = ?
        """.trimMargin(), 3) {
      bindLong(0, deletedAt)
      bindLong(1, updatedAt)
      bindString(2, id)
    }
    notifyQueries(-998675099) { emit ->
      emit("account")
    }
    return result
  }

  /**
   * Backs accountBalances and listens on both account and operation, since the balance depends on
   * rows from both tables.
   */
  private inner class AccountBalancesQuery<out T : Any>(
    public val asOf: kotlin.Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("account", "operation", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("account", "operation", listener = listener)
    }

    /**
     * asOf fills four placeholders, a pair in each subquery: the first of each pair feeds "? IS
     * NULL", the second "o.date <= ?". COALESCE turns the NULL that SUM gives over no rows into 0,
     * and the CAST keeps the result an integer for getLong. Example: start_balance 1000, incomes
     * of 500 and 200 dated up to asOf, an outcome of 300 and a later income of 50 give 1000 + 700
     * - 300 = 1400. With asOf null the 50 counts too, giving 1450.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1694276236, """
    |SELECT a.id, a.currency,
    |       CAST(a.start_balance
    |       + COALESCE((SELECT SUM(o.income_amount) FROM operation o WHERE o.income_account_id = a.id AND o.deleted_at IS NULL AND (? IS NULL OR o.date <= ?)), 0)
    |       - COALESCE((SELECT SUM(o.outcome_amount) FROM operation o WHERE o.outcome_account_id = a.id AND o.deleted_at IS NULL AND (? IS NULL OR o.date <= ?)), 0) AS INTEGER) AS balance
    |FROM account a
    |WHERE a.deleted_at IS NULL
    """.trimMargin(), mapper, 4) {
      bindLong(0, asOf)
      bindLong(1, asOf)
      bindLong(2, asOf)
      bindLong(3, asOf)
    }

    override fun toString(): String = "Account.sq:accountBalances"
  }

  /**
   * Backs countLiveReferences. It listens only to operation and recurring_operation, so it re-runs
   * when references change but not when the account row itself changes.
   */
  private inner class CountLiveReferencesQuery<out T : Any>(
    public val id: kotlin.String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("operation", "recurring_operation", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("operation", "recurring_operation", listener = listener)
    }

    // A null id is compared with IS so that it matches NULL columns.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT
    |    (SELECT COUNT(*) FROM operation o
    |        WHERE o.deleted_at IS NULL AND (o.outcome_account_id ${ if (id == null) "IS" else "=" } ? OR o.income_account_id ${ if (id == null) "IS" else "=" } ?))
    |    + (SELECT COUNT(*) FROM recurring_operation r
    |        WHERE r.deleted_at IS NULL AND (r.outcome_account_id ${ if (id == null) "IS" else "=" } ? OR r.income_account_id ${ if (id != null) "=" else "IS" } ?))
    """.trimMargin(), mapper, 4) {
      // The index advances after each of the first three binds, so placeholders 0 through 3 all
      // receive the same id, one for each account-column comparison.
      var parameterIndex = 0
      bindString(parameterIndex++, id)
      bindString(parameterIndex++, id)
      bindString(parameterIndex++, id)
      bindString(parameterIndex, id)
    }

    override fun toString(): String = "Account.sq:countLiveReferences"
  }

  /**
   * Backs selectByExternal. The SQL text is built on each execution from which arguments are null,
   * and executeQuery receives null in place of the fixed numeric identifier the other queries
   * pass.
   */
  private inner class SelectByExternalQuery<out T : Any>(
    public val source: kotlin.String?,
    public val externalId: kotlin.String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("account", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("account", listener = listener)
    }

    // Null arguments are compared with IS so that they match NULL columns.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT account.id, account.name, account.type, account.currency, account.in_budget, account.archived, account.start_balance, account.start_date, account.terms_interest_rate, account.terms_start_date, account.terms_period_count, account.terms_period_unit, account.terms_capitalization, account.terms_payoff_step, account.terms_payoff_unit, account.external_source, account.external_id, account.created_at, account.updated_at, account.deleted_at, account.author_id, account.rate_bank, account.payment_system, account.count_in_savings FROM account
    |WHERE external_source ${ if (source == null) "IS" else "=" } ? AND external_id ${ if (externalId != null) "=" else "IS" } ?
    """.trimMargin(), mapper, 2) {
      // Example: a non-null source with a null externalId produces "external_source = ? AND
      // external_id IS ?", which matches rows from that source that have no external id.
      bindString(0, source)
      bindString(1, externalId)
    }

    override fun toString(): String = "Account.sq:selectByExternal"
  }

  /**
   * Backs selectById. Its one placeholder is the id, and the deleted_at IS NULL condition hides
   * soft-deleted rows.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: kotlin.String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("account", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("account", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2059569698, """
    |SELECT account.id, account.name, account.type, account.currency, account.in_budget, account.archived, account.start_balance, account.start_date, account.terms_interest_rate, account.terms_start_date, account.terms_period_count, account.terms_period_unit, account.terms_capitalization, account.terms_payoff_step, account.terms_payoff_unit, account.external_source, account.external_id, account.created_at, account.updated_at, account.deleted_at, account.author_id, account.rate_bank, account.payment_system, account.count_in_savings FROM account WHERE id = ? AND deleted_at IS NULL
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Account.sq:selectById"
  }
}
