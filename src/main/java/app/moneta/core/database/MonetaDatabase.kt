/*
 * Declares the database entry point, a Transacter that exposes one query object per table group.
 * The companion builds an implementation from a driver through the newInstance extension on the
 * class, and Schema reads the schema from the matching extension. allTableNames lists every table
 * by name, including tables that have no query property of their own here.
 */
package app.moneta.core.database

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.moneta.core.database.database.schema
import app.moneta.core.database.database.newInstance

public interface MonetaDatabase : Transacter {
  public val accountQueries: AccountQueries

  public val bankRateQueries: BankRateQueries

  public val budgetAllocationQueries: BudgetAllocationQueries

  public val categoryGoalQueries: CategoryGoalQueries

  public val categoryQueries: CategoryQueries

  public val changeLogQueries: ChangeLogQueries

  public val exchangeRateQueries: ExchangeRateQueries

  public val hiddenRecurringPatternQueries: HiddenRecurringPatternQueries

  public val operationQueries: OperationQueries

  public val payeeQueries: PayeeQueries

  public val recurringOccurrenceQueries: RecurringOccurrenceQueries

  public val recurringOperationQueries: RecurringOperationQueries

  public val settingQueries: SettingQueries

  public val syncQueries: SyncQueries

  public val tagQueries: TagQueries

  public companion object {
    /**
     * The getter reads the schema property on every access.
     */
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = MonetaDatabase::class.schema

    /**
     * This operator lets callers write MonetaDatabase(driver) as if it were a constructor.
     */
    public operator fun invoke(driver: SqlDriver): MonetaDatabase = MonetaDatabase::class.newInstance(driver)

    /**
     * Builds a new list on each call. The nineteen names are in alphabetical order and include
     * tables that have no query property here, such as local_state, operation_tag and the sync_*
     * tables.
     */
    public fun allTableNames(): List<String> = listOf(
      "account",
      "bank_rate",
      "budget_allocation",
      "category",
      "category_goal",
      "change_log",
      "exchange_rate",
      "hidden_recurring_pattern",
      "local_state",
      "operation",
      "operation_tag",
      "payee",
      "recurring_occurrence",
      "recurring_operation",
      "setting",
      "sync_inbox",
      "sync_outbox",
      "sync_shadow",
      "tag",
    )
  }
}
