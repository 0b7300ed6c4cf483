/*
 * Builds Moneta's SQLDelight database over one SqlDriver and holds the schema that creates or
 * upgrades its SQLite tables. The class hands every query object the same driver its
 * TransacterImpl base uses, so all of them work on one database. Schema.create builds the current
 * version 5 layout in a single pass: tables first, then indexes, then one seed row. Schema.migrate
 * brings an older file up to date by running version steps in ascending order, and it pauses
 * between steps to run any AfterVersion callbacks that fall inside the range.
 */
package app.moneta.core.database.database

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.moneta.core.database.AccountQueries
import app.moneta.core.database.BankRateQueries
import app.moneta.core.database.BudgetAllocationQueries
import app.moneta.core.database.CategoryGoalQueries
import app.moneta.core.database.CategoryQueries
import app.moneta.core.database.ChangeLogQueries
import app.moneta.core.database.ExchangeRateQueries
import app.moneta.core.database.HiddenRecurringPatternQueries
import app.moneta.core.database.MonetaDatabase
import app.moneta.core.database.OperationQueries
import app.moneta.core.database.PayeeQueries
import app.moneta.core.database.RecurringOccurrenceQueries
import app.moneta.core.database.RecurringOperationQueries
import app.moneta.core.database.SettingQueries
import app.moneta.core.database.SyncQueries
import app.moneta.core.database.TagQueries

/**
 * Every query property below receives the driver also passed to TransacterImpl, so they all share
 * that driver's connection and its current transaction.
 */
internal class MonetaDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), MonetaDatabase {
  /**
   * The query objects are built eagerly, once, when the database object is constructed, and are
   * reused for its whole lifetime.
   */
  override val accountQueries: AccountQueries = AccountQueries(driver)

  override val bankRateQueries: BankRateQueries = BankRateQueries(driver)

  override val budgetAllocationQueries: BudgetAllocationQueries = BudgetAllocationQueries(driver)

  override val categoryQueries: CategoryQueries = CategoryQueries(driver)

  override val categoryGoalQueries: CategoryGoalQueries = CategoryGoalQueries(driver)

  override val changeLogQueries: ChangeLogQueries = ChangeLogQueries(driver)

  override val exchangeRateQueries: ExchangeRateQueries = ExchangeRateQueries(driver)

  override val hiddenRecurringPatternQueries: HiddenRecurringPatternQueries =
      HiddenRecurringPatternQueries(driver)

  override val operationQueries: OperationQueries = OperationQueries(driver)

  override val payeeQueries: PayeeQueries = PayeeQueries(driver)

  override val recurringOccurrenceQueries: RecurringOccurrenceQueries =
      RecurringOccurrenceQueries(driver)

  override val recurringOperationQueries: RecurringOperationQueries =
      RecurringOperationQueries(driver)

  override val settingQueries: SettingQueries = SettingQueries(driver)

  override val syncQueries: SyncQueries = SyncQueries(driver)

  override val tagQueries: TagQueries = TagQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // This must equal the number reached by the last block in migrateInternal, which upgrades from
    // 4 to 5, and the layout create builds; raising it needs a new migration block and matching
    // create changes.
    override val version: Long
      get() = 5

    // The statements run in the order written with no transaction of their own. Some REFERENCES
    // clauses name tables created further down, which SQLite allows because it resolves foreign
    // keys when rows are written, not when tables are created.
    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // Money and dates are stored as INTEGER. The last three columns come last because the 1→2
      // and 2→3 migrations append them with ALTER TABLE, so fresh and migrated files keep the same
      // column order.
      driver.execute(null, """
          |CREATE TABLE account (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    name TEXT NOT NULL,
          |    type TEXT NOT NULL,
          |    currency TEXT NOT NULL,
          |    in_budget INTEGER NOT NULL,
          |    archived INTEGER NOT NULL DEFAULT 0,
          |    start_balance INTEGER NOT NULL,
          |    start_date INTEGER NOT NULL,
          |    terms_interest_rate INTEGER,
          |    terms_start_date INTEGER,
          |    terms_period_count INTEGER,
          |    terms_period_unit TEXT,
          |    terms_capitalization INTEGER,
          |    terms_payoff_step INTEGER,
          |    terms_payoff_unit TEXT,
          |    external_source TEXT,
          |    external_id TEXT,
          |    created_at INTEGER NOT NULL,
          |    updated_at INTEGER NOT NULL,
          |    deleted_at INTEGER,
          |    author_id TEXT NOT NULL,
          |    rate_bank TEXT,
          |    payment_system TEXT,
          |    count_in_savings INTEGER NOT NULL DEFAULT 1
          |)
          """.trimMargin(), 0, null)
      // One row per date, bank, type and currency. Either price may be missing but not both, and
      // any price present must be positive; this text matches the table the 1→2 migration creates.
      driver.execute(null, """
          |CREATE TABLE bank_rate (
          |    date INTEGER NOT NULL,
          |    bank TEXT NOT NULL,
          |    type TEXT NOT NULL,
          |    currency TEXT NOT NULL,
          |    buy INTEGER CHECK (buy IS NULL OR buy > 0),
          |    sell INTEGER CHECK (sell IS NULL OR sell > 0),
          |    fetched_at INTEGER NOT NULL,
          |    PRIMARY KEY (date, bank, type, currency),
          |    CHECK (buy IS NOT NULL OR sell IS NOT NULL)
          |)
          """.trimMargin(), 0, null)
      // The partial unique index budget_allocation_category_month allows only one live allocation
      // for each category and month.
      driver.execute(null, """
          |CREATE TABLE budget_allocation (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    category_id TEXT NOT NULL REFERENCES category(id),
          |    month INTEGER NOT NULL,
          |    amount INTEGER NOT NULL,
          |    currency TEXT NOT NULL,
          |    external_source TEXT,
          |    external_id TEXT,
          |    created_at INTEGER NOT NULL,
          |    updated_at INTEGER NOT NULL,
          |    deleted_at INTEGER,
          |    author_id TEXT NOT NULL
          |)
          """.trimMargin(), 0, null)
      // parent_id points back into this table to form a tree. The category_parent index serves
      // lookups of a node's children.
      driver.execute(null, """
          |CREATE TABLE category (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    parent_id TEXT REFERENCES category(id),
          |    name TEXT NOT NULL,
          |    kind TEXT NOT NULL,
          |    archived INTEGER NOT NULL DEFAULT 0,
          |    is_system INTEGER NOT NULL DEFAULT 0,
          |    color INTEGER,
          |    icon TEXT,
          |    external_source TEXT,
          |    external_id TEXT,
          |    created_at INTEGER NOT NULL,
          |    updated_at INTEGER NOT NULL,
          |    deleted_at INTEGER,
          |    author_id TEXT NOT NULL
          |)
          """.trimMargin(), 0, null)
      // The partial unique index category_goal_category allows at most one live goal per category,
      // while soft-deleted goals may pile up.
      driver.execute(null, """
          |CREATE TABLE category_goal (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    category_id TEXT NOT NULL REFERENCES category(id),
          |    type TEXT NOT NULL,
          |    amount INTEGER NOT NULL,
          |    currency TEXT NOT NULL,
          |    target_month INTEGER,
          |    created_at INTEGER NOT NULL,
          |    updated_at INTEGER NOT NULL,
          |    deleted_at INTEGER,
          |    author_id TEXT NOT NULL
          |)
          """.trimMargin(), 0, null)
      // AUTOINCREMENT stops SQLite from reusing a seq value after rows are deleted. New rows start
      // with synced = 0, and the (synced, seq) index lets the code read unsynced rows in insertion
      // order.
      driver.execute(null, """
          |CREATE TABLE change_log (
          |    seq INTEGER PRIMARY KEY AUTOINCREMENT,
          |    entity_type TEXT NOT NULL,
          |    entity_id TEXT NOT NULL,
          |    change_type TEXT NOT NULL,
          |    changed_at INTEGER NOT NULL,
          |    synced INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0, null)
      // The partial unique index exchange_rate_key allows only one live rate per date and currency
      // pair, and rate must be positive.
      driver.execute(null, """
          |CREATE TABLE exchange_rate (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    date INTEGER NOT NULL,
          |    base_currency TEXT NOT NULL,
          |    quote_currency TEXT NOT NULL,
          |    rate INTEGER NOT NULL CHECK (rate > 0),
          |    source TEXT NOT NULL,
          |    created_at INTEGER NOT NULL,
          |    updated_at INTEGER NOT NULL,
          |    deleted_at INTEGER,
          |    author_id TEXT NOT NULL
          |)
          """.trimMargin(), 0, null)
      driver.execute(null, """
          |CREATE TABLE hidden_recurring_pattern (
          |    key TEXT NOT NULL PRIMARY KEY,
          |    created_at INTEGER NOT NULL,
          |    updated_at INTEGER NOT NULL,
          |    deleted_at INTEGER,
          |    author_id TEXT NOT NULL
          |)
          """.trimMargin(), 0, null)
      // The CHECKs tie each account to its amount and require at least one side. With
      // outcome_account_id set, outcome_amount 500 and both income columns NULL, the row passes.
      // With outcome_account_id set but outcome_amount NULL, it fails the first CHECK. An amount
      // of 0 fails the positivity CHECK, so amounts are always positive and the side carries the
      // direction.
      driver.execute(null, """
          |CREATE TABLE operation (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    kind TEXT NOT NULL,
          |    date INTEGER NOT NULL,
          |    outcome_account_id TEXT REFERENCES account(id),
          |    outcome_amount INTEGER,
          |    income_account_id TEXT REFERENCES account(id),
          |    income_amount INTEGER,
          |    category_id TEXT REFERENCES category(id),
          |    payee_id TEXT REFERENCES payee(id),
          |    comment TEXT,
          |    recurring_operation_id TEXT REFERENCES recurring_operation(id),
          |    original_payee TEXT,
          |    external_source TEXT,
          |    external_id TEXT,
          |    created_at INTEGER NOT NULL,
          |    updated_at INTEGER NOT NULL,
          |    deleted_at INTEGER,
          |    author_id TEXT NOT NULL,
          |    original_amount INTEGER,
          |    original_currency TEXT,
          |    conversion_source TEXT,
          |    CHECK ((outcome_account_id IS NULL) = (outcome_amount IS NULL)),
          |    CHECK ((income_account_id IS NULL) = (income_amount IS NULL)),
          |    CHECK (outcome_account_id IS NOT NULL OR income_account_id IS NOT NULL),
          |    CHECK (outcome_amount IS NULL OR outcome_amount > 0),
          |    CHECK (income_amount IS NULL OR income_amount > 0)
          |)
          """.trimMargin(), 0, null)
      // The composite primary key stops the same tag from being attached to an operation twice.
      // Because that key leads with operation_id, operation_tag_tag covers lookups by tag.
      driver.execute(null, """
          |CREATE TABLE operation_tag (
          |    operation_id TEXT NOT NULL REFERENCES operation(id),
          |    tag_id TEXT NOT NULL REFERENCES tag(id),
          |    PRIMARY KEY (operation_id, tag_id)
          |)
          """.trimMargin(), 0, null)
      driver.execute(null, """
          |CREATE TABLE payee (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    name TEXT NOT NULL,
          |    external_source TEXT,
          |    external_id TEXT,
          |    created_at INTEGER NOT NULL,
          |    updated_at INTEGER NOT NULL,
          |    deleted_at INTEGER,
          |    author_id TEXT NOT NULL
          |)
          """.trimMargin(), 0, null)
      // UNIQUE (recurring_operation_id, date) allows at most one occurrence per schedule per day.
      // operation_id stays NULL until an occurrence is linked to a real operation.
      driver.execute(null, """
          |CREATE TABLE recurring_occurrence (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    recurring_operation_id TEXT NOT NULL REFERENCES recurring_operation(id),
          |    date INTEGER NOT NULL,
          |    state TEXT NOT NULL,
          |    operation_id TEXT REFERENCES operation(id),
          |    created_at INTEGER NOT NULL,
          |    updated_at INTEGER NOT NULL,
          |    deleted_at INTEGER,
          |    author_id TEXT NOT NULL,
          |    UNIQUE (recurring_operation_id, date)
          |)
          """.trimMargin(), 0, null)
      // As in operation, each account must appear together with its amount. Unlike operation, this
      // table does not require either side to be set and does not check amount signs.
      // interval_step must be at least 1.
      driver.execute(null, """
          |CREATE TABLE recurring_operation (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    kind TEXT NOT NULL,
          |    outcome_account_id TEXT REFERENCES account(id),
          |    outcome_amount INTEGER,
          |    income_account_id TEXT REFERENCES account(id),
          |    income_amount INTEGER,
          |    category_id TEXT REFERENCES category(id),
          |    payee_id TEXT REFERENCES payee(id),
          |    comment TEXT,
          |    start_date INTEGER NOT NULL,
          |    end_date INTEGER,
          |    interval_unit TEXT NOT NULL,
          |    interval_step INTEGER NOT NULL CHECK (interval_step > 0),
          |    external_source TEXT,
          |    external_id TEXT,
          |    created_at INTEGER NOT NULL,
          |    updated_at INTEGER NOT NULL,
          |    deleted_at INTEGER,
          |    author_id TEXT NOT NULL,
          |    weekdays TEXT,
          |    month_day INTEGER,
          |    occurrence_count INTEGER,
          |    track_from INTEGER,
          |    CHECK ((outcome_account_id IS NULL) = (outcome_amount IS NULL)),
          |    CHECK ((income_account_id IS NULL) = (income_amount IS NULL))
          |)
          """.trimMargin(), 0, null)
      // setting has the same timestamp, soft-delete and author columns as the other synced
      // entities, while local_state below has only a key and a value.
      driver.execute(null, """
          |CREATE TABLE setting (
          |    key TEXT NOT NULL PRIMARY KEY,
          |    value TEXT NOT NULL,
          |    created_at INTEGER NOT NULL,
          |    updated_at INTEGER NOT NULL,
          |    deleted_at INTEGER,
          |    author_id TEXT NOT NULL
          |)
          """.trimMargin(), 0, null)
      driver.execute(null, """
          |CREATE TABLE local_state (
          |    key TEXT NOT NULL PRIMARY KEY,
          |    value TEXT NOT NULL
          |)
          """.trimMargin(), 0, null)
      // The sync_shadow and sync_outbox tables hold at most one row per entity type and record id,
      // with the record's field data kept as text in fields.
      driver.execute(null, """
          |CREATE TABLE sync_shadow (
          |    entity_type TEXT NOT NULL,
          |    record_id TEXT NOT NULL,
          |    fields TEXT NOT NULL,
          |    PRIMARY KEY (entity_type, record_id)
          |)
          """.trimMargin(), 0, null)
      // New outbox rows start with rejected = 0.
      driver.execute(null, """
          |CREATE TABLE sync_outbox (
          |    entity_type TEXT NOT NULL,
          |    record_id TEXT NOT NULL,
          |    fields TEXT NOT NULL,
          |    rejected INTEGER NOT NULL DEFAULT 0,
          |    PRIMARY KEY (entity_type, record_id)
          |)
          """.trimMargin(), 0, null)
      // revision is an INTEGER PRIMARY KEY, so in SQLite it is the rowid alias, and each revision
      // can appear only once.
      driver.execute(null, """
          |CREATE TABLE sync_inbox (
          |    revision INTEGER NOT NULL PRIMARY KEY,
          |    entity_type TEXT NOT NULL,
          |    record_id TEXT NOT NULL,
          |    record TEXT NOT NULL
          |)
          """.trimMargin(), 0, null)
      driver.execute(null, """
          |CREATE TABLE tag (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    name TEXT NOT NULL,
          |    archived INTEGER NOT NULL DEFAULT 0,
          |    external_source TEXT,
          |    external_id TEXT,
          |    created_at INTEGER NOT NULL,
          |    updated_at INTEGER NOT NULL,
          |    deleted_at INTEGER,
          |    author_id TEXT NOT NULL
          |)
          """.trimMargin(), 0, null)
      // The external-pair unique indexes skip rows with a NULL external_id, so records that were
      // never imported never clash. Two rows with the same external_source and external_id are
      // rejected.
      driver.execute(null, """CREATE UNIQUE INDEX account_external ON account(external_source, external_id) WHERE external_id IS NOT NULL""", 0, null)
      // Because the index covers only rows with deleted_at IS NULL, a soft-deleted allocation does
      // not stop a new one for the same category and month.
      driver.execute(null, """CREATE UNIQUE INDEX budget_allocation_category_month ON budget_allocation(category_id, month) WHERE deleted_at IS NULL""", 0, null)
      driver.execute(null, """CREATE INDEX budget_allocation_month ON budget_allocation(month)""", 0, null)
      driver.execute(null, """CREATE UNIQUE INDEX budget_allocation_external ON budget_allocation(external_source, external_id) WHERE external_id IS NOT NULL""", 0, null)
      driver.execute(null, """CREATE INDEX category_parent ON category(parent_id)""", 0, null)
      driver.execute(null, """CREATE UNIQUE INDEX category_external ON category(external_source, external_id) WHERE external_id IS NOT NULL""", 0, null)
      driver.execute(null, """CREATE UNIQUE INDEX category_goal_category ON category_goal(category_id) WHERE deleted_at IS NULL""", 0, null)
      driver.execute(null, """CREATE INDEX change_log_unsynced ON change_log(synced, seq)""", 0, null)
      driver.execute(null, """CREATE UNIQUE INDEX exchange_rate_key ON exchange_rate(date, base_currency, quote_currency) WHERE deleted_at IS NULL""", 0, null)
      // The index on (base_currency, quote_currency, date) serves lookups for one currency pair by
      // date or date range, which exchange_rate_key does not order for.
      driver.execute(null, """CREATE INDEX exchange_rate_pair_date ON exchange_rate(base_currency, quote_currency, date)""", 0, null)
      // These plain indexes serve filtering operations by date, by either account, by category and
      // by payee.
      driver.execute(null, """CREATE INDEX operation_date ON operation(date)""", 0, null)
      driver.execute(null, """CREATE INDEX operation_outcome_account ON operation(outcome_account_id)""", 0, null)
      driver.execute(null, """CREATE INDEX operation_income_account ON operation(income_account_id)""", 0, null)
      driver.execute(null, """CREATE INDEX operation_category ON operation(category_id)""", 0, null)
      driver.execute(null, """CREATE INDEX operation_payee ON operation(payee_id)""", 0, null)
      driver.execute(null, """CREATE UNIQUE INDEX operation_external ON operation(external_source, external_id) WHERE external_id IS NOT NULL""", 0, null)
      driver.execute(null, """CREATE INDEX operation_tag_tag ON operation_tag(tag_id)""", 0, null)
      driver.execute(null, """CREATE UNIQUE INDEX payee_external ON payee(external_source, external_id) WHERE external_id IS NOT NULL""", 0, null)
      driver.execute(null, """CREATE UNIQUE INDEX recurring_operation_external ON recurring_operation(external_source, external_id) WHERE external_id IS NOT NULL""", 0, null)
      driver.execute(null, """CREATE UNIQUE INDEX tag_external ON tag(external_source, external_id) WHERE external_id IS NOT NULL""", 0, null)
      // Only create inserts this system category, with a fixed id, timestamps of 0 and is_system =
      // 1; no migration block adds it.
      driver.execute(null, """
          |INSERT INTO category (id, parent_id, name, kind, archived, is_system, color, icon,
          |                      external_source, external_id, created_at, updated_at, deleted_at, author_id)
          |VALUES ('00000000-0000-0000-0000-000000000001', NULL, 'Uncategorized', 'EXPENSE', 0, 1, NULL, NULL,
          |        NULL, NULL, 0, 0, NULL, '00000000-0000-0000-0000-000000000000')
          """.trimMargin(), 0, null)
      return QueryResult.Unit
    }

    // Each block runs when the range [oldVersion, newVersion) covers the step it upgrades from,
    // and the blocks run in ascending order. For example, oldVersion 2 and newVersion 5 skip the
    // first block and run the 2→3, 3→4 and 4→5 blocks. If oldVersion equals newVersion, no block
    // runs.
    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ) {
      // From 1 to 2, this adds the currency-conversion columns to operation and the bank fields to
      // account, and creates bank_rate with the same text create uses.
      if (oldVersion <= 1L && newVersion > 1L) {
        driver.execute(null, "ALTER TABLE operation ADD COLUMN original_amount INTEGER", 0, null)
        driver.execute(null, "ALTER TABLE operation ADD COLUMN original_currency TEXT", 0, null)
        driver.execute(null, "ALTER TABLE operation ADD COLUMN conversion_source TEXT", 0, null)
        driver.execute(null, "ALTER TABLE account ADD COLUMN rate_bank TEXT", 0, null)
        driver.execute(null, "ALTER TABLE account ADD COLUMN payment_system TEXT", 0, null)
        driver.execute(null, """
            |CREATE TABLE bank_rate (
            |    date INTEGER NOT NULL,
            |    bank TEXT NOT NULL,
            |    type TEXT NOT NULL,
            |    currency TEXT NOT NULL,
            |    buy INTEGER CHECK (buy IS NULL OR buy > 0),
            |    sell INTEGER CHECK (sell IS NULL OR sell > 0),
            |    fetched_at INTEGER NOT NULL,
            |    PRIMARY KEY (date, bank, type, currency),
            |    CHECK (buy IS NOT NULL OR sell IS NOT NULL)
            |)
            """.trimMargin(), 0, null)
      }
      // From 2 to 3, the DEFAULT fills count_in_savings with 1 on every existing account, and then
      // existing LOAN accounts are set to 0.
      if (oldVersion <= 2L && newVersion > 2L) {
        driver.execute(null, "ALTER TABLE account ADD COLUMN count_in_savings INTEGER NOT NULL DEFAULT 1", 0, null)
        driver.execute(null, "UPDATE account SET count_in_savings = 0 WHERE type = 'LOAN'", 0, null)
        driver.execute(null, """
            |CREATE TABLE hidden_recurring_pattern (
            |    key TEXT NOT NULL PRIMARY KEY,
            |    created_at INTEGER NOT NULL,
            |    updated_at INTEGER NOT NULL,
            |    deleted_at INTEGER,
            |    author_id TEXT NOT NULL
            |)
            """.trimMargin(), 0, null)
      }
      // From 3 to 4, this adds the scheduling columns, creates recurring_occurrence and then fills
      // in track_from for existing schedules.
      if (oldVersion <= 3L && newVersion > 3L) {
        driver.execute(null, "ALTER TABLE recurring_operation ADD COLUMN weekdays TEXT", 0, null)
        driver.execute(null, "ALTER TABLE recurring_operation ADD COLUMN month_day INTEGER", 0, null)
        driver.execute(null, "ALTER TABLE recurring_operation ADD COLUMN occurrence_count INTEGER", 0, null)
        driver.execute(null, "ALTER TABLE recurring_operation ADD COLUMN track_from INTEGER", 0, null)
        driver.execute(null, """
            |CREATE TABLE recurring_occurrence (
            |    id TEXT NOT NULL PRIMARY KEY,
            |    recurring_operation_id TEXT NOT NULL REFERENCES recurring_operation(id),
            |    date INTEGER NOT NULL,
            |    state TEXT NOT NULL,
            |    operation_id TEXT REFERENCES operation(id),
            |    created_at INTEGER NOT NULL,
            |    updated_at INTEGER NOT NULL,
            |    deleted_at INTEGER,
            |    author_id TEXT NOT NULL,
            |    UNIQUE (recurring_operation_id, date)
            |)
            """.trimMargin(), 0, null)
        // Dates are yyyymmdd integers. For a schedule whose latest live operation is 20240131, the
        // substr calls give 2024-01-31, '+1 day' gives 2024-02-01, and the value stored is
        // 20240201. With no live operations, MAX yields NULL, the WHERE removes that row, the
        // subquery is NULL, and COALESCE falls back to today's local date. Soft-deleted schedules
        // are left alone.
        driver.execute(null, """
            |UPDATE recurring_operation SET track_from = COALESCE(
            |    (
            |        SELECT CAST(strftime('%Y%m%d', substr(last.date, 1, 4) || '-' || substr(last.date, 5, 2) || '-' || substr(last.date, 7, 2), '+1 day') AS INTEGER)
            |        FROM (
            |            SELECT MAX(operation.date) AS date FROM operation
            |            WHERE operation.recurring_operation_id = recurring_operation.id AND operation.deleted_at IS NULL
            |        ) AS last
            |        WHERE last.date IS NOT NULL
            |    ),
            |    CAST(strftime('%Y%m%d', 'now', 'localtime') AS INTEGER)
            |)
            |WHERE deleted_at IS NULL
            """.trimMargin(), 0, null)
      }
      // From 4 to 5, this adds the three sync tables with the same text create uses.
      if (oldVersion <= 4L && newVersion > 4L) {
        driver.execute(null, """
            |CREATE TABLE sync_shadow (
            |    entity_type TEXT NOT NULL,
            |    record_id TEXT NOT NULL,
            |    fields TEXT NOT NULL,
            |    PRIMARY KEY (entity_type, record_id)
            |)
            """.trimMargin(), 0, null)
        driver.execute(null, """
            |CREATE TABLE sync_outbox (
            |    entity_type TEXT NOT NULL,
            |    record_id TEXT NOT NULL,
            |    fields TEXT NOT NULL,
            |    rejected INTEGER NOT NULL DEFAULT 0,
            |    PRIMARY KEY (entity_type, record_id)
            |)
            """.trimMargin(), 0, null)
        driver.execute(null, """
            |CREATE TABLE sync_inbox (
            |    revision INTEGER NOT NULL PRIMARY KEY,
            |    entity_type TEXT NOT NULL,
            |    record_id TEXT NOT NULL,
            |    record TEXT NOT NULL
            |)
            """.trimMargin(), 0, null)
      }
    }

    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      // Migrate step by step up to each callback's version, running the callback in between.
      var lastVersion = oldVersion
      // Only callbacks with afterVersion from oldVersion up to newVersion - 1 run. For example,
      // old 2, new 5 and a callback after 3 give migrateInternal(2, 4), then the callback, then
      // migrateInternal(4, 5) below. A second callback with the same afterVersion calls
      // migrateInternal with equal bounds, which runs no block, so both callbacks run and no step
      // runs twice.
      callbacks.filter { it.afterVersion in oldVersion until newVersion }
          .sortedBy { it.afterVersion }
          .forEach { callback ->
            migrateInternal(driver, lastVersion, callback.afterVersion + 1)
            // The callback sees the schema exactly at afterVersion + 1, with no later step applied
            // yet.
            callback.block(driver)
            // The next migration step resumes from here, so no block runs more than once across
            // callbacks.
            lastVersion = callback.afterVersion + 1
          }
      // This is skipped when the last callback was at newVersion - 1. With no matching callbacks,
      // lastVersion is still oldVersion and the whole range migrates here.
      if (lastVersion < newVersion) {
        migrateInternal(driver, lastVersion, newVersion)
      }
      return QueryResult.Unit
    }
  }
}
