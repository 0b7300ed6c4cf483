/*
 * Gives a sync client SQL access to its own bookkeeping tables and raw access to the domain
 * tables. change_log is read through grouped, counted and MAX queries, and it is marked synced by
 * a seq bound. sync_shadow, sync_outbox and sync_inbox are read and written per (entity_type,
 * record_id) pair, and the inbox also per revision; local_state is a key-value store written by
 * upsert. Each domain table has a by-id or by-key read, an unfiltered read, a whole-row insert and
 * an update that overwrites every column but the key. Each read is a Query listening on its table,
 * and each write notifies one table.
 */
package app.moneta.core.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * The sync client's queries: the change log, the private sync tables (sync_shadow, sync_outbox,
 * sync_inbox), local_state, and raw row access to every synced table.
 *
 * Unlike the domain queries, the row reads here include soft-deleted rows, since a tombstone
 * syncs like any other change. The row writes log nothing to change_log, so applying a remote
 * record is not captured again as a local edit; they still emit their table, so the domain flows
 * refresh.
 */
public class SyncQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * One row per changed entity: its newest changed_at and its highest unsynced seq, oldest
   * first. The seq can be passed to markEntityChangesSynced.
   */
  public fun <T : Any> selectUnsyncedChanges(mapper: (
    entity_type: String,
    entity_id: String,
    changed_at: Long,
    seq: Long,
  ) -> T): Query<T> = Query(1137535499, arrayOf("change_log"), driver, "Sync.sq", "selectUnsyncedChanges",
      "SELECT entity_type, entity_id, MAX(changed_at) AS changed_at, MAX(seq) AS seq FROM change_log WHERE synced = 0 GROUP BY entity_type, entity_id ORDER BY MAX(seq)") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!
    )
  }

  /**
   * Wraps each grouped row in SelectUnsyncedChanges. Rows are grouped per entity and sorted by
   * MAX(seq), so an entity edited again moves behind the others. Take unsynced rows seq 3 (entity
   * A, changed_at 100), seq 5 (entity B) and seq 7 (entity A, changed_at 140). The result is B
   * with seq 5, then A with changed_at 140 and seq 7.
   */
  public fun selectUnsyncedChanges(): Query<SelectUnsyncedChanges> =
      selectUnsyncedChanges(::SelectUnsyncedChanges)

  /**
   * Listens on "change_log", so it re-runs after every logged edit.
   */
  public fun countUnsyncedChanges(): Query<Long> = Query(595311434, arrayOf("change_log"), driver, "Sync.sq", "countUnsyncedChanges",
      "SELECT COUNT(*) FROM change_log WHERE synced = 0") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * MAX is null when the log is empty.
   */
  public fun <T : Any> maxChangeSeq(mapper: (MAX: Long?) -> T): Query<T> = Query(-1683724300,
      arrayOf("change_log"), driver, "Sync.sq", "maxChangeSeq", "SELECT MAX(seq) FROM change_log") {
      cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  /**
   * maxChangeSeq has no GROUP BY, so it yields exactly one row even on an empty log. executeAsOne
   * therefore gets one row whose MAX field is null, and it does not see an empty result.
   */
  public fun maxChangeSeq(): Query<MaxChangeSeq> = maxChangeSeq(::MaxChangeSeq)

  /**
   * Marks one entity's changes up to [seq] inclusive; a later change to it stays unsynced.
   */
  public fun markEntityChangesSynced(entityType: String, entityId: String, seq: Long): QueryResult<Long> {
    // Worked case: entity A has unsynced rows with seq 3 and 7, and selectUnsyncedChanges reported
    // seq 7. An edit then logged seq 9 before this call. Binding seq 7 sets synced = 1 on rows 3
    // and 7, while row 9 keeps synced = 0. A therefore returns from the next selectUnsyncedChanges
    // with seq 9. Rows that are already synced but match the WHERE clause are set to 1 again,
    // which changes nothing.
    val result = driver.execute(-464959516, """
        |UPDATE change_log SET synced = 1 WHERE entity_type = ? AND entity_id = ? AND seq <= ?
        """.trimMargin(), 3) {
          bindString(0, entityType)
          bindString(1, entityId)
          bindLong(2, seq)
        }
    // Emitting change_log re-runs selectUnsyncedChanges, countUnsyncedChanges and maxChangeSeq,
    // the queries here that listen on it. Inside a transaction, TransacterImpl holds the
    // notification until the transaction completes. Marking many entities in one transaction then
    // refreshes those queries once.
    notifyQueries(-464959516) { emit ->
      emit("change_log")
    }
    // The QueryResult carries the driver's count of changed rows. Zero means no change_log row of
    // this entity had a seq at or below the bound.
    return result
  }

  /**
   * Marks the log rows of all entities up to seq inclusive in one statement. With rows seq 1 to 10
   * unsynced, passing 6 sets synced = 1 on rows 1 to 6, whatever entity they belong to. Rows 7 to
   * 10 stay unsynced. Unlike markEntityChangesSynced, there is no per-entity filter.
   */
  public fun markChangesSyncedUpTo(seq: Long): QueryResult<Long> {
    val result = driver.execute(1830306205, """UPDATE change_log SET synced = 1 WHERE seq <= ?""", 1) {
          bindLong(0, seq)
        }
    // Sends the same change_log notification as markEntityChangesSynced. In the example above,
    // countUnsyncedChanges then re-runs and drops to 4, the rows above the bound.
    notifyQueries(1830306205) { emit ->
      emit("change_log")
    }
    return result
  }

  /**
   * Reads the stored fields text for one (entity_type, record_id) pair. A pair with no shadow
   * yields no row, so executeAsOneOrNull gives null. The mapper reads column 0 with !!, so a NULL
   * fields value would throw NullPointerException while mapping.
   */
  public fun selectShadow(entityType: String, recordId: String): Query<String> = SelectShadowQuery(entityType, recordId) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * A plain INSERT with no conflict clause, unlike upsertLocalValue, so it never overwrites an
   * existing shadow row by itself. Replacing a shadow goes through deleteShadow first. The
   * sync_shadow emit re-runs every live selectShadow query, whatever pair it was built for.
   */
  public fun insertShadow(entityType: String, recordId: String, fields: String): QueryResult<Long> {
    val result = driver.execute(-973192286, """INSERT INTO sync_shadow (entity_type, record_id, fields) VALUES (?, ?, ?)""", 3) {
          bindString(0, entityType)
          bindString(1, recordId)
          bindString(2, fields)
        }
    notifyQueries(-973192286) { emit ->
      emit("sync_shadow")
    }
    return result
  }

  /**
   * Deletes the shadow of one pair. A pair with no row leaves the table unchanged and the result
   * counts zero rows, but the sync_shadow notification is still sent.
   */
  public fun deleteShadow(entityType: String, recordId: String): QueryResult<Long> {
    val result = driver.execute(1807649044, """DELETE FROM sync_shadow WHERE entity_type = ? AND record_id = ?""", 2) {
          bindString(0, entityType)
          bindString(1, recordId)
        }
    notifyQueries(1807649044) { emit ->
      emit("sync_shadow")
    }
    return result
  }

  /**
   * Empties sync_shadow in one statement with no bound parameters, hence the argument count 0 and
   * no binder block.
   */
  public fun clearShadow(): QueryResult<Long> {
    val result = driver.execute(-1098239420, """DELETE FROM sync_shadow""", 0)
    notifyQueries(-1098239420) { emit ->
      emit("sync_shadow")
    }
    return result
  }

  /**
   * Looks up one outbox entry by its pair and returns it whatever its rejected value, unlike
   * selectOutboxPending, which skips rejected entries. The four cursor indexes follow the SELECT
   * in SelectOutboxQuery.
   */
  public fun <T : Any> selectOutbox(entityType: String, recordId: String, mapper: (
    entity_type: String,
    record_id: String,
    fields: String,
    rejected: Long,
  ) -> T): Query<T> = SelectOutboxQuery(entityType, recordId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!
    )
  }

  /**
   * Maps the row to Sync_outbox. A pair with no entry yields no row, so executeAsOneOrNull gives
   * null.
   */
  public fun selectOutbox(entityType: String, recordId: String): Query<Sync_outbox> = selectOutbox(entityType, recordId, ::Sync_outbox)

  /**
   * Entries still to push; rejected ones wait for a new local edit.
   */
  public fun <T : Any> selectOutboxPending(mapper: (
    entity_type: String,
    record_id: String,
    fields: String,
    rejected: Long,
  ) -> T): Query<T> = Query(-481341195, arrayOf("sync_outbox"), driver, "Sync.sq", "selectOutboxPending",
      "SELECT sync_outbox.entity_type, sync_outbox.record_id, sync_outbox.fields, sync_outbox.rejected FROM sync_outbox WHERE rejected = 0 ORDER BY entity_type, record_id") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!
    )
  }

  /**
   * Rows come in entity_type order, then record_id order within a type, both compared as text. A
   * pending ("account", "b") therefore comes before ("category", "a"). countOutboxPending uses the
   * same WHERE rejected = 0, so its count equals the size of this list at the same moment.
   */
  public fun selectOutboxPending(): Query<Sync_outbox> = selectOutboxPending(::Sync_outbox)

  /**
   * Listens on sync_outbox, so insertOutbox, deleteOutbox and clearOutbox each re-run it.
   */
  public fun countOutboxPending(): Query<Long> = Query(344909300, arrayOf("sync_outbox"), driver, "Sync.sq", "countOutboxPending",
      "SELECT COUNT(*) FROM sync_outbox WHERE rejected = 0") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * rejected != 0 treats any non-zero value as rejected, not just 1. For non-NULL rejected values,
   * a row counts here exactly when countOutboxPending leaves it out, so the two counts add up to
   * all outbox rows.
   */
  public fun countOutboxRejected(): Query<Long> = Query(1179141057, arrayOf("sync_outbox"), driver, "Sync.sq", "countOutboxRejected",
      "SELECT COUNT(*) FROM sync_outbox WHERE rejected != 0") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * rejected is stored as given. A value of 0 makes the entry visible to selectOutboxPending and
   * countOutboxPending; any other value puts it in countOutboxRejected instead. This is a plain
   * INSERT, so it does not merge with an existing entry for the pair; deleteOutbox clears the pair
   * first when an entry is replaced.
   */
  public fun insertOutbox(entityType: String, recordId: String, fields: String, rejected: Long): QueryResult<Long> {
    val result = driver.execute(-1075139009, """
        |INSERT INTO sync_outbox (entity_type, record_id, fields, rejected) VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindString(0, entityType)
          bindString(1, recordId)
          bindString(2, fields)
          bindLong(3, rejected)
        }
    notifyQueries(-1075139009) { emit ->
      emit("sync_outbox")
    }
    return result
  }

  /**
   * Removes the entry of one pair, pending or rejected alike, because the WHERE clause does not
   * look at rejected.
   */
  public fun deleteOutbox(entityType: String, recordId: String): QueryResult<Long> {
    val result = driver.execute(1705702321, """DELETE FROM sync_outbox WHERE entity_type = ? AND record_id = ?""", 2) {
          bindString(0, entityType)
          bindString(1, recordId)
        }
    notifyQueries(1705702321) { emit ->
      emit("sync_outbox")
    }
    return result
  }

  /**
   * Drops every outbox entry, rejected ones included. Both outbox counts fall to zero once the
   * sync_outbox notification re-runs them.
   */
  public fun clearOutbox(): QueryResult<Long> {
    val result = driver.execute(-1200186143, """DELETE FROM sync_outbox""", 0)
    notifyQueries(-1200186143) { emit ->
      emit("sync_outbox")
    }
    return result
  }

  /**
   * Rows come sorted by revision ascending, so revision 12 is read before 15. The query sets no
   * order among rows that share a revision. The record column is read with !!, so a NULL there
   * throws while mapping.
   */
  public fun <T : Any> selectInbox(mapper: (
    revision: Long,
    entity_type: String,
    record_id: String,
    record: String,
  ) -> T): Query<T> = Query(693796705, arrayOf("sync_inbox"), driver, "Sync.sq", "selectInbox",
      "SELECT sync_inbox.revision, sync_inbox.entity_type, sync_inbox.record_id, sync_inbox.record FROM sync_inbox ORDER BY revision") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!
    )
  }

  public fun selectInbox(): Query<Sync_inbox> = selectInbox(::Sync_inbox)

  /**
   * The statement compares revision with nothing already stored. A lower revision inserted later
   * still sorts first in selectInbox.
   */
  public fun insertInbox(revision: Long, entityType: String, recordId: String, record: String): QueryResult<Long> {
    val result = driver.execute(375193540, """
        |INSERT INTO sync_inbox (revision, entity_type, record_id, record) VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindLong(0, revision)
          bindString(1, entityType)
          bindString(2, recordId)
          bindString(3, record)
        }
    notifyQueries(375193540) { emit ->
      emit("sync_inbox")
    }
    return result
  }

  /**
   * Deletes all inbox rows of one record across revisions. If the record has rows at revision 12
   * and 15, both are removed.
   */
  public fun deleteInboxRecord(entityType: String, recordId: String): QueryResult<Long> {
    val result = driver.execute(-1149384957, """DELETE FROM sync_inbox WHERE entity_type = ? AND record_id = ?""", 2) {
          bindString(0, entityType)
          bindString(1, recordId)
        }
    notifyQueries(-1149384957) { emit ->
      emit("sync_inbox")
    }
    return result
  }

  /**
   * Deletes every row carrying this revision, across records, which deleteInboxRecord cannot do.
   */
  public fun deleteInboxRevision(revision: Long): QueryResult<Long> {
    val result = driver.execute(-213897715, """DELETE FROM sync_inbox WHERE revision = ?""", 1) {
          bindLong(0, revision)
        }
    notifyQueries(-213897715) { emit ->
      emit("sync_inbox")
    }
    return result
  }

  /**
   * Empties sync_inbox, so selectInbox then returns no rows.
   */
  public fun clearInbox(): QueryResult<Long> {
    val result = driver.execute(925349090, """DELETE FROM sync_inbox""", 0)
    notifyQueries(925349090) { emit ->
      emit("sync_inbox")
    }
    return result
  }

  /**
   * Returns the value for key, or no row when the key is unset; executeAsOneOrNull then gives
   * null. SelectLocalValueQuery listens on local_state, so upsertLocalValue and deleteLocalValue
   * re-run it.
   */
  public fun selectLocalValue(key: String): Query<String> = SelectLocalValueQuery(key) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * INSERT OR REPLACE: when the new row conflicts with a unique or primary key on key, SQLite
   * deletes the old row and inserts this one. Setting a key twice then leaves one row holding the
   * second value. value_ is bound to the column value.
   */
  public fun upsertLocalValue(key: String, value_: String): QueryResult<Long> {
    val result = driver.execute(549953854, """INSERT OR REPLACE INTO local_state (key, value) VALUES (?, ?)""", 2) {
          bindString(0, key)
          bindString(1, value_)
        }
    notifyQueries(549953854) { emit ->
      emit("local_state")
    }
    return result
  }

  /**
   * Deleting a key that is not set changes no row, but the local_state notification is still sent.
   */
  public fun deleteLocalValue(key: String): QueryResult<Long> {
    val result = driver.execute(1922474682, """DELETE FROM local_state WHERE key = ?""", 1) {
          bindString(0, key)
        }
    notifyQueries(1922474682) { emit ->
      emit("local_state")
    }
    return result
  }

  /**
   * Reads one account by id with no deleted_at filter, so a soft-deleted account comes back with
   * deleted_at set. Columns read with !!, such as name at 1 and count_in_savings at 23, throw
   * NullPointerException on NULL. The nullable columns pass through as null: the terms columns,
   * the external pair, deleted_at, rate_bank and payment_system.
   */
  public fun <T : Any> accountById(id: String, mapper: (
    id: String,
    name: String,
    type: String,
    currency: String,
    in_budget: Long,
    archived: Long,
    start_balance: Long,
    start_date: Long,
    terms_interest_rate: Long?,
    terms_start_date: Long?,
    terms_period_count: Long?,
    terms_period_unit: String?,
    terms_capitalization: Long?,
    terms_payoff_step: Long?,
    terms_payoff_unit: String?,
    external_source: String?,
    external_id: String?,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long?,
    author_id: String,
    rate_bank: String?,
    payment_system: String?,
    count_in_savings: Long,
  ) -> T): Query<T> = AccountByIdQuery(id) { cursor ->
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
   * Maps the row to Account. An unknown id yields no row, so executeAsOneOrNull gives null.
   */
  public fun accountById(id: String): Query<Account> = accountById(id, ::Account)

  /**
   * Returns all account rows, live and soft-deleted, with no ORDER BY, so the row order is
   * whatever SQLite returns. The cursor indexes match accountById column for column.
   */
  public fun <T : Any> allAccounts(mapper: (
    id: String,
    name: String,
    type: String,
    currency: String,
    in_budget: Long,
    archived: Long,
    start_balance: Long,
    start_date: Long,
    terms_interest_rate: Long?,
    terms_start_date: Long?,
    terms_period_count: Long?,
    terms_period_unit: String?,
    terms_capitalization: Long?,
    terms_payoff_step: Long?,
    terms_payoff_unit: String?,
    external_source: String?,
    external_id: String?,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long?,
    author_id: String,
    rate_bank: String?,
    payment_system: String?,
    count_in_savings: Long,
  ) -> T): Query<T> = Query(-1464455906, arrayOf("account"), driver, "Sync.sq", "allAccounts",
      "SELECT account.id, account.name, account.type, account.currency, account.in_budget, account.archived, account.start_balance, account.start_date, account.terms_interest_rate, account.terms_start_date, account.terms_period_count, account.terms_period_unit, account.terms_capitalization, account.terms_payoff_step, account.terms_payoff_unit, account.external_source, account.external_id, account.created_at, account.updated_at, account.deleted_at, account.author_id, account.rate_bank, account.payment_system, account.count_in_savings FROM account") { cursor ->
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

  public fun allAccounts(): Query<Account> = allAccounts(::Account)

  /**
   * Writes all 24 columns from the given Account, including created_at, updated_at, deleted_at and
   * author_id. A row arriving with deleted_at set is therefore stored already soft-deleted and
   * keeps its own timestamps and author.
   */
  public fun insertAccountRow(account: Account): QueryResult<Long> {
    val result = driver.execute(1563076079, """
        |INSERT INTO account (id, name, type, currency, in_budget, archived, start_balance, start_date, terms_interest_rate, terms_start_date, terms_period_count, terms_period_unit, terms_capitalization, terms_payoff_step, terms_payoff_unit, external_source, external_id, created_at, updated_at, deleted_at, author_id, rate_bank, payment_system, count_in_savings) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 24) {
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
          // deleted_at may be null; binding null stores SQL NULL, which leaves the row live.
          bindLong(19, account.deleted_at)
          bindString(20, account.author_id)
          bindString(21, account.rate_bank)
          bindString(22, account.payment_system)
          bindLong(23, account.count_in_savings)
        }
    notifyQueries(1563076079) { emit ->
      emit("account")
    }
    return result
  }

  /**
   * Overwrites every column except id with the arguments, created_at and author_id included, so
   * callers pass the full row and not only the changed fields. An id with no row changes nothing;
   * the result then counts zero rows, while the account notification is still sent.
   */
  public fun updateAccountRow(
    name: String,
    type: String,
    currency: String,
    in_budget: Long,
    archived: Long,
    start_balance: Long,
    start_date: Long,
    terms_interest_rate: Long?,
    terms_start_date: Long?,
    terms_period_count: Long?,
    terms_period_unit: String?,
    terms_capitalization: Long?,
    terms_payoff_step: Long?,
    terms_payoff_unit: String?,
    external_source: String?,
    external_id: String?,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long?,
    author_id: String,
    rate_bank: String?,
    payment_system: String?,
    count_in_savings: Long,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(61458431, """
        |UPDATE account SET name = ?, type = ?, currency = ?, in_budget = ?, archived = ?, start_balance = ?, start_date = ?, terms_interest_rate = ?, terms_start_date = ?, terms_period_count = ?, terms_period_unit = ?, terms_capitalization = ?, terms_payoff_step = ?, terms_payoff_unit = ?, external_source = ?, external_id = ?, created_at = ?, updated_at = ?, deleted_at = ?, author_id = ?, rate_bank = ?, payment_system = ?, count_in_savings = ? WHERE id = ?
        """.trimMargin(), 24) {
          bindString(0, name)
          bindString(1, type)
          bindString(2, currency)
          bindLong(3, in_budget)
          bindLong(4, archived)
          bindLong(5, start_balance)
          bindLong(6, start_date)
          bindLong(7, terms_interest_rate)
          bindLong(8, terms_start_date)
          bindLong(9, terms_period_count)
          bindString(10, terms_period_unit)
          bindLong(11, terms_capitalization)
          bindLong(12, terms_payoff_step)
          bindString(13, terms_payoff_unit)
          bindString(14, external_source)
          bindString(15, external_id)
          bindLong(16, created_at)
          bindLong(17, updated_at)
          bindLong(18, deleted_at)
          bindString(19, author_id)
          bindString(20, rate_bank)
          bindString(21, payment_system)
          bindLong(22, count_in_savings)
          // id is bound last, at index 23, because its WHERE placeholder follows the 23 SET
          // placeholders. The parameter list also puts id last to match.
          bindString(23, id)
        }
    notifyQueries(61458431) { emit ->
      emit("account")
    }
    return result
  }

  /**
   * Unlike CategoryQueries.selectById, which adds deleted_at IS NULL, this also finds soft-deleted
   * categories.
   */
  public fun <T : Any> categoryById(id: String, mapper: (
    id: String,
    parent_id: String?,
    name: String,
    kind: String,
    archived: Long,
    is_system: Long,
    color: Long?,
    icon: String?,
    external_source: String?,
    external_id: String?,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long?,
    author_id: String,
  ) -> T): Query<T> = CategoryByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12),
      cursor.getString(13)!!
    )
  }

  public fun categoryById(id: String): Query<Category> = categoryById(id, ::Category)

  /**
   * Returns every category row, soft-deleted and system ones included. CategoryQueries.selectAll
   * returns only rows with a null deleted_at.
   */
  public fun <T : Any> allCategories(mapper: (
    id: String,
    parent_id: String?,
    name: String,
    kind: String,
    archived: Long,
    is_system: Long,
    color: Long?,
    icon: String?,
    external_source: String?,
    external_id: String?,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long?,
    author_id: String,
  ) -> T): Query<T> = Query(-787986092, arrayOf("category"), driver, "Sync.sq", "allCategories",
      "SELECT category.id, category.parent_id, category.name, category.kind, category.archived, category.is_system, category.color, category.icon, category.external_source, category.external_id, category.created_at, category.updated_at, category.deleted_at, category.author_id FROM category") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12),
      cursor.getString(13)!!
    )
  }

  public fun allCategories(): Query<Category> = allCategories(::Category)

  /**
   * Runs the same INSERT text as CategoryQueries.insert and emits the same category table, so both
   * refresh the domain category queries alike.
   */
  public fun insertCategoryRow(category: Category): QueryResult<Long> {
    val result = driver.execute(1882387130, """
        |INSERT INTO category (id, parent_id, name, kind, archived, is_system, color, icon, external_source, external_id, created_at, updated_at, deleted_at, author_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 14) {
          bindString(0, category.id)
          bindString(1, category.parent_id)
          bindString(2, category.name)
          bindString(3, category.kind)
          bindLong(4, category.archived)
          bindLong(5, category.is_system)
          bindLong(6, category.color)
          bindString(7, category.icon)
          bindString(8, category.external_source)
          bindString(9, category.external_id)
          bindLong(10, category.created_at)
          bindLong(11, category.updated_at)
          bindLong(12, category.deleted_at)
          bindString(13, category.author_id)
        }
    notifyQueries(1882387130) { emit ->
      emit("category")
    }
    return result
  }

  /**
   * CategoryQueries.update leaves is_system, the external pair, created_at, deleted_at and
   * author_id alone. This statement sets all of them from the arguments, so a null deleted_at here
   * un-deletes the row.
   */
  public fun updateCategoryRow(
    parent_id: String?,
    name: String,
    kind: String,
    archived: Long,
    is_system: Long,
    color: Long?,
    icon: String?,
    external_source: String?,
    external_id: String?,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long?,
    author_id: String,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1718086998, """
        |UPDATE category SET parent_id = ?, name = ?, kind = ?, archived = ?, is_system = ?, color = ?, icon = ?, external_source = ?, external_id = ?, created_at = ?, updated_at = ?, deleted_at = ?, author_id = ? WHERE id = ?
        """.trimMargin(), 14) {
          bindString(0, parent_id)
          bindString(1, name)
          bindString(2, kind)
          bindLong(3, archived)
          bindLong(4, is_system)
          bindLong(5, color)
          bindString(6, icon)
          bindString(7, external_source)
          bindString(8, external_id)
          bindLong(9, created_at)
          bindLong(10, updated_at)
          bindLong(11, deleted_at)
          bindString(12, author_id)
          bindString(13, id)
        }
    notifyQueries(-1718086998) { emit ->
      emit("category")
    }
    return result
  }

  /**
   * Payee lookup by id, soft-deleted rows included. Of the eight columns, only external_source,
   * external_id and deleted_at may be NULL; the rest are read with !!.
   */
  public fun <T : Any> payeeById(id: String, mapper: (
    id: String,
    name: String,
    external_source: String?,
    external_id: String?,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long?,
    author_id: String,
  ) -> T): Query<T> = PayeeByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6),
      cursor.getString(7)!!
    )
  }

  public fun payeeById(id: String): Query<Payee> = payeeById(id, ::Payee)

  /**
   * Returns all payees, with no filter and no ORDER BY.
   */
  public fun <T : Any> allPayees(mapper: (
    id: String,
    name: String,
    external_source: String?,
    external_id: String?,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long?,
    author_id: String,
  ) -> T): Query<T> = Query(-64907933, arrayOf("payee"), driver, "Sync.sq", "allPayees",
      "SELECT payee.id, payee.name, payee.external_source, payee.external_id, payee.created_at, payee.updated_at, payee.deleted_at, payee.author_id FROM payee") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6),
      cursor.getString(7)!!
    )
  }

  public fun allPayees(): Query<Payee> = allPayees(::Payee)

  /**
   * Writes all eight payee columns as given, deleted_at included.
   */
  public fun insertPayeeRow(payee: Payee): QueryResult<Long> {
    val result = driver.execute(-1098245260, """
        |INSERT INTO payee (id, name, external_source, external_id, created_at, updated_at, deleted_at, author_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          bindString(0, payee.id)
          bindString(1, payee.name)
          bindString(2, payee.external_source)
          bindString(3, payee.external_id)
          bindLong(4, payee.created_at)
          bindLong(5, payee.updated_at)
          bindLong(6, payee.deleted_at)
          bindString(7, payee.author_id)
        }
    notifyQueries(-1098245260) { emit ->
      emit("payee")
    }
    return result
  }

  /**
   * Sets every payee column but id. With eight placeholders, id goes last at bind index 7.
   */
  public fun updatePayeeRow(
    name: String,
    external_source: String?,
    external_id: String?,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long?,
    author_id: String,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1551203964, """
        |UPDATE payee SET name = ?, external_source = ?, external_id = ?, created_at = ?, updated_at = ?, deleted_at = ?, author_id = ? WHERE id = ?
        """.trimMargin(), 8) {
          bindString(0, name)
          bindString(1, external_source)
          bindString(2, external_id)
          bindLong(3, created_at)
          bindLong(4, updated_at)
          bindLong(5, deleted_at)
          bindString(6, author_id)
          bindString(7, id)
        }
    notifyQueries(-1551203964) { emit ->
      emit("payee")
    }
    return result
  }

  /**
   * Tag lookup by id, soft-deleted included. archived is read as a non-null Long at index 2,
   * separate from deleted_at at index 7.
   */
  public fun <T : Any> tagById(id: String, mapper: (
    id: String,
    name: String,
    archived: Long,
    external_source: String?,
    external_id: String?,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long?,
    author_id: String,
  ) -> T): Query<T> = TagByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7),
      cursor.getString(8)!!
    )
  }

  public fun tagById(id: String): Query<Tag> = tagById(id, ::Tag)

  /**
   * Returns all tags, archived and soft-deleted ones alike, with no ORDER BY.
   */
  public fun <T : Any> allTags(mapper: (
    id: String,
    name: String,
    archived: Long,
    external_source: String?,
    external_id: String?,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long?,
    author_id: String,
  ) -> T): Query<T> = Query(-1662516911, arrayOf("tag"), driver, "Sync.sq", "allTags",
      "SELECT tag.id, tag.name, tag.archived, tag.external_source, tag.external_id, tag.created_at, tag.updated_at, tag.deleted_at, tag.author_id FROM tag") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7),
      cursor.getString(8)!!
    )
  }

  public fun allTags(): Query<Tag> = allTags(::Tag)

  /**
   * Stores the tag with its own archived flag and timestamps. The operation links live in
   * operation_tag and are not touched.
   */
  public fun insertTagRow(tag: Tag): QueryResult<Long> {
    val result = driver.execute(-950866334, """
        |INSERT INTO tag (id, name, archived, external_source, external_id, created_at, updated_at, deleted_at, author_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
          bindString(0, tag.id)
          bindString(1, tag.name)
          bindLong(2, tag.archived)
          bindString(3, tag.external_source)
          bindString(4, tag.external_id)
          bindLong(5, tag.created_at)
          bindLong(6, tag.updated_at)
          bindLong(7, tag.deleted_at)
          bindString(8, tag.author_id)
        }
    notifyQueries(-950866334) { emit ->
      emit("tag")
    }
    return result
  }

  /**
   * Overwrites a tag row by id in full. operation_tag links that point at the tag stay as they
   * are.
   */
  public fun updateTagRow(
    name: String,
    archived: Long,
    external_source: String?,
    external_id: String?,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long?,
    author_id: String,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(1649776754, """
        |UPDATE tag SET name = ?, archived = ?, external_source = ?, external_id = ?, created_at = ?, updated_at = ?, deleted_at = ?, author_id = ? WHERE id = ?
        """.trimMargin(), 9) {
          bindString(0, name)
          bindLong(1, archived)
          bindString(2, external_source)
          bindString(3, external_id)
          bindLong(4, created_at)
          bindLong(5, updated_at)
          bindLong(6, deleted_at)
          bindString(7, author_id)
          bindString(8, id)
        }
    notifyQueries(1649776754) { emit ->
      emit("tag")
    }
    return result
  }

  /**
   * Reads an operation by id with all 21 columns, soft-deleted rows included. kind, date,
   * created_at, updated_at and author_id are read with !!; both account ids, both amounts and
   * original_amount are nullable. An operation with only an outcome side therefore maps with a
   * null income_account_id and income_amount.
   */
  public fun <T : Any> operationById(id: String, mapper: (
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
  ) -> T): Query<T> = OperationByIdQuery(id) { cursor ->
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

  public fun operationById(id: String): Query<Operation> = operationById(id, ::Operation)

  /**
   * Returns all operations with no filter or order. Each operation's tags come from
   * allOperationTags or operationTags, not from this query.
   */
  public fun <T : Any> allOperations(mapper: (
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
  ) -> T): Query<T> = Query(-2080318684, arrayOf("operation"), driver, "Sync.sq", "allOperations",
      "SELECT operation.id, operation.kind, operation.date, operation.outcome_account_id, operation.outcome_amount, operation.income_account_id, operation.income_amount, operation.category_id, operation.payee_id, operation.comment, operation.recurring_operation_id, operation.original_payee, operation.external_source, operation.external_id, operation.created_at, operation.updated_at, operation.deleted_at, operation.author_id, operation.original_amount, operation.original_currency, operation.conversion_source FROM operation") { cursor ->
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

  public fun allOperations(): Query<Operation> = allOperations(::Operation)

  /**
   * Inserts only the operation row; its tags need one insertOperationTag call per tag. This emit
   * of operation does not re-run the queries that listen on operation_tag.
   */
  public fun insertOperationRow(operation: Operation): QueryResult<Long> {
    val result = driver.execute(1819115509, """
        |INSERT INTO operation (id, kind, date, outcome_account_id, outcome_amount, income_account_id, income_amount, category_id, payee_id, comment, recurring_operation_id, original_payee, external_source, external_id, created_at, updated_at, deleted_at, author_id, original_amount, original_currency, conversion_source) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 21) {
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
    notifyQueries(1819115509) { emit ->
      emit("operation")
    }
    return result
  }

  /**
   * Overwrites all 20 non-key columns of the operation. id is the 21st parameter and bind index
   * 20. Tags are unaffected.
   */
  public fun updateOperationRow(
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
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(1873567237, """
        |UPDATE operation SET kind = ?, date = ?, outcome_account_id = ?, outcome_amount = ?, income_account_id = ?, income_amount = ?, category_id = ?, payee_id = ?, comment = ?, recurring_operation_id = ?, original_payee = ?, external_source = ?, external_id = ?, created_at = ?, updated_at = ?, deleted_at = ?, author_id = ?, original_amount = ?, original_currency = ?, conversion_source = ? WHERE id = ?
        """.trimMargin(), 21) {
          bindString(0, kind)
          bindLong(1, date)
          bindString(2, outcome_account_id)
          bindLong(3, outcome_amount)
          bindString(4, income_account_id)
          bindLong(5, income_amount)
          bindString(6, category_id)
          bindString(7, payee_id)
          bindString(8, comment)
          bindString(9, recurring_operation_id)
          bindString(10, original_payee)
          bindString(11, external_source)
          bindString(12, external_id)
          bindLong(13, created_at)
          bindLong(14, updated_at)
          bindLong(15, deleted_at)
          bindString(16, author_id)
          bindLong(17, original_amount)
          bindString(18, original_currency)
          bindString(19, conversion_source)
          bindString(20, id)
        }
    notifyQueries(1873567237) { emit ->
      emit("operation")
    }
    return result
  }

  /**
   * Returns the tag ids linked to one operation, sorted by tag_id, so the same set always comes
   * back in the same order. No rows means the operation has no links, whether or not the operation
   * itself exists.
   */
  public fun operationTags(operationId: String): Query<String> = OperationTagsQuery(operationId) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Returns every (operation_id, tag_id) link with no order. Links of soft-deleted operations are
   * included, because the query never joins operation.
   */
  public fun <T : Any> allOperationTags(mapper: (
    operation_id: String,
    tag_id: String,
  ) -> T): Query<T> = Query(1603339240, arrayOf("operation_tag"), driver, "Sync.sq", "allOperationTags",
      "SELECT operation_tag.operation_id, operation_tag.tag_id FROM operation_tag") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun allOperationTags(): Query<Operation_tag> = allOperationTags(::Operation_tag)

  /**
   * Deletes all links of one operation. Followed by one insertOperationTag per tag, this replaces
   * the set: replacing {x, y} with {y, z} deletes both links and then inserts y and z.
   */
  public fun deleteOperationTags(operationId: String): QueryResult<Long> {
    val result = driver.execute(1994475436, """DELETE FROM operation_tag WHERE operation_id = ?""", 1) {
          bindString(0, operationId)
        }
    notifyQueries(1994475436) { emit ->
      emit("operation_tag")
    }
    return result
  }

  /**
   * Adds one link with no conflict clause, so this statement does not silently skip a pair that is
   * already linked.
   */
  public fun insertOperationTag(operationId: String, tagId: String): QueryResult<Long> {
    val result = driver.execute(1819116981, """INSERT INTO operation_tag (operation_id, tag_id) VALUES (?, ?)""", 2) {
          bindString(0, operationId)
          bindString(1, tagId)
        }
    notifyQueries(1819116981) { emit ->
      emit("operation_tag")
    }
    return result
  }

  /**
   * Recurring operation by id, soft-deleted included. start_date, interval_unit and interval_step
   * are read with !!. end_date, weekdays, month_day, occurrence_count and track_from may be null.
   */
  public fun <T : Any> recurringOperationById(id: String, mapper: (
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
  ) -> T): Query<T> = RecurringOperationByIdQuery(id) { cursor ->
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

  public fun recurringOperationById(id: String): Query<Recurring_operation> = recurringOperationById(id, ::Recurring_operation)

  /**
   * Returns all recurring operations unfiltered. The column order matches the 23 indexes read by
   * recurringOperationById.
   */
  public fun <T : Any> allRecurringOperations(mapper: (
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
  ) -> T): Query<T> = Query(-131232143, arrayOf("recurring_operation"), driver, "Sync.sq", "allRecurringOperations",
      "SELECT recurring_operation.id, recurring_operation.kind, recurring_operation.outcome_account_id, recurring_operation.outcome_amount, recurring_operation.income_account_id, recurring_operation.income_amount, recurring_operation.category_id, recurring_operation.payee_id, recurring_operation.comment, recurring_operation.start_date, recurring_operation.end_date, recurring_operation.interval_unit, recurring_operation.interval_step, recurring_operation.external_source, recurring_operation.external_id, recurring_operation.created_at, recurring_operation.updated_at, recurring_operation.deleted_at, recurring_operation.author_id, recurring_operation.weekdays, recurring_operation.month_day, recurring_operation.occurrence_count, recurring_operation.track_from FROM recurring_operation") { cursor ->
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

  public fun allRecurringOperations(): Query<Recurring_operation> = allRecurringOperations(::Recurring_operation)

  /**
   * Writes all 23 columns from the given row. Null schedule fields are stored as SQL NULL.
   */
  public fun insertRecurringOperationRow(recurring_operation: Recurring_operation): QueryResult<Long> {
    val result = driver.execute(-238837842, """
        |INSERT INTO recurring_operation (id, kind, outcome_account_id, outcome_amount, income_account_id, income_amount, category_id, payee_id, comment, start_date, end_date, interval_unit, interval_step, external_source, external_id, created_at, updated_at, deleted_at, author_id, weekdays, month_day, occurrence_count, track_from) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 23) {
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
    notifyQueries(-238837842) { emit ->
      emit("recurring_operation")
    }
    return result
  }

  /**
   * Overwrites every column but id, the schedule fields included. id is bound last, at index 22.
   */
  public fun updateRecurringOperationRow(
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
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1460300898, """
        |UPDATE recurring_operation SET kind = ?, outcome_account_id = ?, outcome_amount = ?, income_account_id = ?, income_amount = ?, category_id = ?, payee_id = ?, comment = ?, start_date = ?, end_date = ?, interval_unit = ?, interval_step = ?, external_source = ?, external_id = ?, created_at = ?, updated_at = ?, deleted_at = ?, author_id = ?, weekdays = ?, month_day = ?, occurrence_count = ?, track_from = ? WHERE id = ?
        """.trimMargin(), 23) {
          bindString(0, kind)
          bindString(1, outcome_account_id)
          bindLong(2, outcome_amount)
          bindString(3, income_account_id)
          bindLong(4, income_amount)
          bindString(5, category_id)
          bindString(6, payee_id)
          bindString(7, comment)
          bindLong(8, start_date)
          bindLong(9, end_date)
          bindString(10, interval_unit)
          bindLong(11, interval_step)
          bindString(12, external_source)
          bindString(13, external_id)
          bindLong(14, created_at)
          bindLong(15, updated_at)
          bindLong(16, deleted_at)
          bindString(17, author_id)
          bindString(18, weekdays)
          bindLong(19, month_day)
          bindLong(20, occurrence_count)
          bindLong(21, track_from)
          bindString(22, id)
        }
    notifyQueries(-1460300898) { emit ->
      emit("recurring_operation")
    }
    return result
  }

  /**
   * Occurrence by id, soft-deleted included. Besides deleted_at, operation_id is the only nullable
   * column.
   */
  public fun <T : Any> recurringOccurrenceById(id: String, mapper: (
    id: String,
    recurring_operation_id: String,
    date: Long,
    state: String,
    operation_id: String?,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long?,
    author_id: String,
  ) -> T): Query<T> = RecurringOccurrenceByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7),
      cursor.getString(8)!!
    )
  }

  public fun recurringOccurrenceById(id: String): Query<Recurring_occurrence> = recurringOccurrenceById(id, ::Recurring_occurrence)

  /**
   * At most one row: (recurring_operation_id, date) is unique.
   */
  public fun <T : Any> recurringOccurrenceByKey(recurringOperationId: String, date: Long, mapper: (
    id: String,
    recurring_operation_id: String,
    date: Long,
    state: String,
    operation_id: String?,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long?,
    author_id: String,
  ) -> T): Query<T> = RecurringOccurrenceByKeyQuery(recurringOperationId, date) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7),
      cursor.getString(8)!!
    )
  }

  /**
   * Maps the row to Recurring_occurrence. The key pair, not the id, selects the row, so
   * executeAsOneOrNull gives the occurrence for that date or null.
   */
  public fun recurringOccurrenceByKey(recurringOperationId: String, date: Long): Query<Recurring_occurrence> = recurringOccurrenceByKey(recurringOperationId, date, ::Recurring_occurrence)

  /**
   * Returns every occurrence, across recurring operations and states, with no order.
   */
  public fun <T : Any> allRecurringOccurrences(mapper: (
    id: String,
    recurring_operation_id: String,
    date: Long,
    state: String,
    operation_id: String?,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long?,
    author_id: String,
  ) -> T): Query<T> = Query(881552093, arrayOf("recurring_occurrence"), driver, "Sync.sq", "allRecurringOccurrences",
      "SELECT recurring_occurrence.id, recurring_occurrence.recurring_operation_id, recurring_occurrence.date, recurring_occurrence.state, recurring_occurrence.operation_id, recurring_occurrence.created_at, recurring_occurrence.updated_at, recurring_occurrence.deleted_at, recurring_occurrence.author_id FROM recurring_occurrence") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7),
      cursor.getString(8)!!
    )
  }

  public fun allRecurringOccurrences(): Query<Recurring_occurrence> = allRecurringOccurrences(::Recurring_occurrence)

  /**
   * Inserts with the given id. The (recurring_operation_id, date) pair it carries is also what
   * recurringOccurrenceByKey matches on.
   */
  public fun insertRecurringOccurrenceRow(recurring_occurrence: Recurring_occurrence): QueryResult<Long> {
    val result = driver.execute(-928624402, """
        |INSERT INTO recurring_occurrence (id, recurring_operation_id, date, state, operation_id, created_at, updated_at, deleted_at, author_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
          bindString(0, recurring_occurrence.id)
          bindString(1, recurring_occurrence.recurring_operation_id)
          bindLong(2, recurring_occurrence.date)
          bindString(3, recurring_occurrence.state)
          bindString(4, recurring_occurrence.operation_id)
          bindLong(5, recurring_occurrence.created_at)
          bindLong(6, recurring_occurrence.updated_at)
          bindLong(7, recurring_occurrence.deleted_at)
          bindString(8, recurring_occurrence.author_id)
        }
    notifyQueries(-928624402) { emit ->
      emit("recurring_occurrence")
    }
    return result
  }

  /**
   * Both key columns are in the SET list, so an update can move an occurrence to another recurring
   * operation or date. Only id identifies the row.
   */
  public fun updateRecurringOccurrenceRow(
    recurring_operation_id: String,
    date: Long,
    state: String,
    operation_id: String?,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long?,
    author_id: String,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-139273474, """
        |UPDATE recurring_occurrence SET recurring_operation_id = ?, date = ?, state = ?, operation_id = ?, created_at = ?, updated_at = ?, deleted_at = ?, author_id = ? WHERE id = ?
        """.trimMargin(), 9) {
          bindString(0, recurring_operation_id)
          bindLong(1, date)
          bindString(2, state)
          bindString(3, operation_id)
          bindLong(4, created_at)
          bindLong(5, updated_at)
          bindLong(6, deleted_at)
          bindString(7, author_id)
          bindString(8, id)
        }
    notifyQueries(-139273474) { emit ->
      emit("recurring_occurrence")
    }
    return result
  }

  /**
   * Allocation lookup by id. amount and currency are non-null and read with !!.
   */
  public fun <T : Any> budgetAllocationById(id: String, mapper: (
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
  ) -> T): Query<T> = BudgetAllocationByIdQuery(id) { cursor ->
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
   * Maps the row to Budget_allocation and returns it even when it is soft-deleted.
   */
  public fun budgetAllocationById(id: String): Query<Budget_allocation> = budgetAllocationById(id, ::Budget_allocation)

  /**
   * The one row standing for the key: the live one, else the latest soft-deleted one.
   */
  public fun <T : Any> budgetAllocationByKey(categoryId: String, month: Long, mapper: (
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
  ) -> T): Query<T> = BudgetAllocationByKeyQuery(categoryId, month) { cursor ->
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
   * Maps the row to Budget_allocation. LIMIT 1 in the SQL means executeAsOneOrNull never sees two
   * rows, and null means the category and month have no row at all.
   */
  public fun budgetAllocationByKey(categoryId: String, month: Long): Query<Budget_allocation> = budgetAllocationByKey(categoryId, month, ::Budget_allocation)

  /**
   * Returns all allocations, live and soft-deleted. A category and month with several rows appears
   * once per row here, while budgetAllocationByKey picks one of them.
   */
  public fun <T : Any> allBudgetAllocations(mapper: (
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
  ) -> T): Query<T> = Query(1819043030, arrayOf("budget_allocation"), driver, "Sync.sq", "allBudgetAllocations",
      "SELECT budget_allocation.id, budget_allocation.category_id, budget_allocation.month, budget_allocation.amount, budget_allocation.currency, budget_allocation.external_source, budget_allocation.external_id, budget_allocation.created_at, budget_allocation.updated_at, budget_allocation.deleted_at, budget_allocation.author_id FROM budget_allocation") { cursor ->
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

  public fun allBudgetAllocations(): Query<Budget_allocation> = allBudgetAllocations(::Budget_allocation)

  /**
   * Writes all 11 columns as given, month included as a Long.
   */
  public fun insertBudgetAllocationRow(budget_allocation: Budget_allocation): QueryResult<Long> {
    val result = driver.execute(295818835, """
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
    notifyQueries(295818835) { emit ->
      emit("budget_allocation")
    }
    return result
  }

  /**
   * category_id and month are overwritten too, so an update can move the allocation to another
   * key. id is bound last, at index 10.
   */
  public fun updateBudgetAllocationRow(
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
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(1335887427, """
        |UPDATE budget_allocation SET category_id = ?, month = ?, amount = ?, currency = ?, external_source = ?, external_id = ?, created_at = ?, updated_at = ?, deleted_at = ?, author_id = ? WHERE id = ?
        """.trimMargin(), 11) {
          bindString(0, category_id)
          bindLong(1, month)
          bindLong(2, amount)
          bindString(3, currency)
          bindString(4, external_source)
          bindString(5, external_id)
          bindLong(6, created_at)
          bindLong(7, updated_at)
          bindLong(8, deleted_at)
          bindString(9, author_id)
          bindString(10, id)
        }
    notifyQueries(1335887427) { emit ->
      emit("budget_allocation")
    }
    return result
  }

  /**
   * Goal lookup by id. target_month is nullable at index 5; type, amount and currency are not.
   */
  public fun <T : Any> categoryGoalById(id: String, mapper: (
    id: String,
    category_id: String,
    type: String,
    amount: Long,
    currency: String,
    target_month: Long?,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long?,
    author_id: String,
  ) -> T): Query<T> = CategoryGoalByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getString(9)!!
    )
  }

  public fun categoryGoalById(id: String): Query<Category_goal> = categoryGoalById(id, ::Category_goal)

  /**
   * The one goal standing for the category: the live one, else the latest soft-deleted one.
   */
  public fun <T : Any> categoryGoalByKey(categoryId: String, mapper: (
    id: String,
    category_id: String,
    type: String,
    amount: Long,
    currency: String,
    target_month: Long?,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long?,
    author_id: String,
  ) -> T): Query<T> = CategoryGoalByKeyQuery(categoryId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getString(9)!!
    )
  }

  /**
   * Maps the row to Category_goal. As in budgetAllocationByKey, LIMIT 1 leaves at most one row,
   * and null means the category has no goal row.
   */
  public fun categoryGoalByKey(categoryId: String): Query<Category_goal> = categoryGoalByKey(categoryId, ::Category_goal)

  /**
   * Returns every goal row of every category, soft-deleted ones too.
   */
  public fun <T : Any> allCategoryGoals(mapper: (
    id: String,
    category_id: String,
    type: String,
    amount: Long,
    currency: String,
    target_month: Long?,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long?,
    author_id: String,
  ) -> T): Query<T> = Query(1827911466, arrayOf("category_goal"), driver, "Sync.sq", "allCategoryGoals",
      "SELECT category_goal.id, category_goal.category_id, category_goal.type, category_goal.amount, category_goal.currency, category_goal.target_month, category_goal.created_at, category_goal.updated_at, category_goal.deleted_at, category_goal.author_id FROM category_goal") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getString(9)!!
    )
  }

  public fun allCategoryGoals(): Query<Category_goal> = allCategoryGoals(::Category_goal)

  /**
   * Writes all ten goal columns as given.
   */
  public fun insertCategoryGoalRow(category_goal: Category_goal): QueryResult<Long> {
    val result = driver.execute(482266791, """
        |INSERT INTO category_goal (id, category_id, type, amount, currency, target_month, created_at, updated_at, deleted_at, author_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 10) {
          bindString(0, category_goal.id)
          bindString(1, category_goal.category_id)
          bindString(2, category_goal.type)
          bindLong(3, category_goal.amount)
          bindString(4, category_goal.currency)
          bindLong(5, category_goal.target_month)
          bindLong(6, category_goal.created_at)
          bindLong(7, category_goal.updated_at)
          bindLong(8, category_goal.deleted_at)
          bindString(9, category_goal.author_id)
        }
    notifyQueries(482266791) { emit ->
      emit("category_goal")
    }
    return result
  }

  /**
   * Overwrites the goal in full by id. category_id can change, which moves the goal to another
   * category.
   */
  public fun updateCategoryGoalRow(
    category_id: String,
    type: String,
    amount: Long,
    currency: String,
    target_month: Long?,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long?,
    author_id: String,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-843942249, """
        |UPDATE category_goal SET category_id = ?, type = ?, amount = ?, currency = ?, target_month = ?, created_at = ?, updated_at = ?, deleted_at = ?, author_id = ? WHERE id = ?
        """.trimMargin(), 10) {
          bindString(0, category_id)
          bindString(1, type)
          bindLong(2, amount)
          bindString(3, currency)
          bindLong(4, target_month)
          bindLong(5, created_at)
          bindLong(6, updated_at)
          bindLong(7, deleted_at)
          bindString(8, author_id)
          bindString(9, id)
        }
    notifyQueries(-843942249) { emit ->
      emit("category_goal")
    }
    return result
  }

  /**
   * Manual rates of every key, soft-deleted ones included; only these sync.
   */
  public fun <T : Any> allManualExchangeRates(mapper: (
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
  ) -> T): Query<T> = Query(371909842, arrayOf("exchange_rate"), driver, "Sync.sq", "allManualExchangeRates",
      "SELECT exchange_rate.id, exchange_rate.date, exchange_rate.base_currency, exchange_rate.quote_currency, exchange_rate.rate, exchange_rate.source, exchange_rate.created_at, exchange_rate.updated_at, exchange_rate.deleted_at, exchange_rate.author_id FROM exchange_rate WHERE source = 'MANUAL'") { cursor ->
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
      cursor.getString(9)!!
    )
  }

  /**
   * source is compared with the literal 'MANUAL' using =, which SQLite compares case-sensitively
   * by default. A row with source 'manual', or with any other source, is left out.
   */
  public fun allManualExchangeRates(): Query<Exchange_rate> = allManualExchangeRates(::Exchange_rate)

  /**
   * Exchange rate by id, of any source, soft-deleted included. The source filter of
   * allManualExchangeRates does not apply here.
   */
  public fun <T : Any> exchangeRateById(id: String, mapper: (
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
  ) -> T): Query<T> = ExchangeRateByIdQuery(id) { cursor ->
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
      cursor.getString(9)!!
    )
  }

  public fun exchangeRateById(id: String): Query<Exchange_rate> = exchangeRateById(id, ::Exchange_rate)

  /**
   * Every row of the key, of any source: live rows first, then the latest.
   */
  public fun <T : Any> exchangeRateByKey(date: Long, baseCurrency: String, quoteCurrency: String, mapper: (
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
  ) -> T): Query<T> = ExchangeRateByKeyQuery(date, baseCurrency, quoteCurrency) { cursor ->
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
      cursor.getString(9)!!
    )
  }

  /**
   * Maps every matching row, and the SQL has no LIMIT. executeAsOneOrNull throws when the key has
   * more than one row, so executeAsList fits this query.
   */
  public fun exchangeRateByKey(date: Long, baseCurrency: String, quoteCurrency: String): Query<Exchange_rate> = exchangeRateByKey(date, baseCurrency, quoteCurrency, ::Exchange_rate)

  /**
   * Writes all ten columns, source included, so it can store rows of any source, not only MANUAL.
   */
  public fun insertExchangeRateRow(exchange_rate: Exchange_rate): QueryResult<Long> {
    val result = driver.execute(-1667261195, """
        |INSERT INTO exchange_rate (id, date, base_currency, quote_currency, rate, source, created_at, updated_at, deleted_at, author_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 10) {
          bindString(0, exchange_rate.id)
          bindLong(1, exchange_rate.date)
          bindString(2, exchange_rate.base_currency)
          bindString(3, exchange_rate.quote_currency)
          bindLong(4, exchange_rate.rate)
          bindString(5, exchange_rate.source)
          bindLong(6, exchange_rate.created_at)
          bindLong(7, exchange_rate.updated_at)
          bindLong(8, exchange_rate.deleted_at)
          bindString(9, exchange_rate.author_id)
        }
    notifyQueries(-1667261195) { emit ->
      emit("exchange_rate")
    }
    return result
  }

  /**
   * Overwrites every column but id, including source, date and the currency pair.
   */
  public fun updateExchangeRateRow(
    date: Long,
    base_currency: String,
    quote_currency: String,
    rate: Long,
    source: String,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long?,
    author_id: String,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(1301497061, """
        |UPDATE exchange_rate SET date = ?, base_currency = ?, quote_currency = ?, rate = ?, source = ?, created_at = ?, updated_at = ?, deleted_at = ?, author_id = ? WHERE id = ?
        """.trimMargin(), 10) {
          bindLong(0, date)
          bindString(1, base_currency)
          bindString(2, quote_currency)
          bindLong(3, rate)
          bindString(4, source)
          bindLong(5, created_at)
          bindLong(6, updated_at)
          bindLong(7, deleted_at)
          bindString(8, author_id)
          bindString(9, id)
        }
    notifyQueries(1301497061) { emit ->
      emit("exchange_rate")
    }
    return result
  }

  /**
   * Returns every setting row, soft-deleted included. value_ carries the column value.
   */
  public fun <T : Any> allSettings(mapper: (
    key: String,
    value_: String,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long?,
    author_id: String,
  ) -> T): Query<T> = Query(2107321691, arrayOf("setting"), driver, "Sync.sq", "allSettings",
      "SELECT setting.key, setting.value, setting.created_at, setting.updated_at, setting.deleted_at, setting.author_id FROM setting") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4),
      cursor.getString(5)!!
    )
  }

  public fun allSettings(): Query<Setting> = allSettings(::Setting)

  /**
   * Looks a setting up by its key, which is its only lookup column; settings have no separate id.
   */
  public fun <T : Any> settingByKey(key: String, mapper: (
    key: String,
    value_: String,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long?,
    author_id: String,
  ) -> T): Query<T> = SettingByKeyQuery(key) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4),
      cursor.getString(5)!!
    )
  }

  public fun settingByKey(key: String): Query<Setting> = settingByKey(key, ::Setting)

  /**
   * Writes the six setting columns. setting.value_ goes to the column value at index 1.
   */
  public fun insertSettingRow(setting: Setting): QueryResult<Long> {
    val result = driver.execute(-1932490004, """
        |INSERT INTO setting (key, value, created_at, updated_at, deleted_at, author_id) VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          bindString(0, setting.key)
          bindString(1, setting.value_)
          bindLong(2, setting.created_at)
          bindLong(3, setting.updated_at)
          bindLong(4, setting.deleted_at)
          bindString(5, setting.author_id)
        }
    notifyQueries(-1932490004) { emit ->
      emit("setting")
    }
    return result
  }

  /**
   * Overwrites the value, timestamps, deleted_at and author_id of the row with this key. key is
   * bound last, at index 5, and this statement cannot change it.
   */
  public fun updateSettingRow(
    value_: String,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long?,
    author_id: String,
    key: String,
  ): QueryResult<Long> {
    val result = driver.execute(860859644, """
        |UPDATE setting SET value = ?, created_at = ?, updated_at = ?, deleted_at = ?, author_id = ? WHERE key = ?
        """.trimMargin(), 6) {
          bindString(0, value_)
          bindLong(1, created_at)
          bindLong(2, updated_at)
          bindLong(3, deleted_at)
          bindString(4, author_id)
          bindString(5, key)
        }
    notifyQueries(860859644) { emit ->
      emit("setting")
    }
    return result
  }

  /**
   * Returns all hidden pattern rows, soft-deleted included. Each row holds only its key,
   * timestamps, deleted_at and author.
   */
  public fun <T : Any> allHiddenPatterns(mapper: (
    key: String,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long?,
    author_id: String,
  ) -> T): Query<T> = Query(229565925, arrayOf("hidden_recurring_pattern"), driver, "Sync.sq", "allHiddenPatterns",
      "SELECT hidden_recurring_pattern.key, hidden_recurring_pattern.created_at, hidden_recurring_pattern.updated_at, hidden_recurring_pattern.deleted_at, hidden_recurring_pattern.author_id FROM hidden_recurring_pattern") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3),
      cursor.getString(4)!!
    )
  }

  public fun allHiddenPatterns(): Query<Hidden_recurring_pattern> = allHiddenPatterns(::Hidden_recurring_pattern)

  /**
   * Looks a pattern up by key, its only identifying column.
   */
  public fun <T : Any> hiddenPatternByKey(key: String, mapper: (
    key: String,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long?,
    author_id: String,
  ) -> T): Query<T> = HiddenPatternByKeyQuery(key) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3),
      cursor.getString(4)!!
    )
  }

  public fun hiddenPatternByKey(key: String): Query<Hidden_recurring_pattern> = hiddenPatternByKey(key, ::Hidden_recurring_pattern)

  /**
   * Inserts a hidden pattern with the given timestamps and deleted_at.
   */
  public fun insertHiddenPatternRow(hidden_recurring_pattern: Hidden_recurring_pattern): QueryResult<Long> {
    val result = driver.execute(-79369866, """
        |INSERT INTO hidden_recurring_pattern (key, created_at, updated_at, deleted_at, author_id) VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
          bindString(0, hidden_recurring_pattern.key)
          bindLong(1, hidden_recurring_pattern.created_at)
          bindLong(2, hidden_recurring_pattern.updated_at)
          bindLong(3, hidden_recurring_pattern.deleted_at)
          bindString(4, hidden_recurring_pattern.author_id)
        }
    notifyQueries(-79369866) { emit ->
      emit("hidden_recurring_pattern")
    }
    return result
  }

  /**
   * Only the timestamps, deleted_at and author_id can change. A null deleted_at makes a
   * soft-deleted key live again, and a non-null value soft-deletes it.
   */
  public fun updateHiddenPatternRow(
    created_at: Long,
    updated_at: Long,
    deleted_at: Long?,
    author_id: String,
    key: String,
  ): QueryResult<Long> {
    val result = driver.execute(1757822854, """
        |UPDATE hidden_recurring_pattern SET created_at = ?, updated_at = ?, deleted_at = ?, author_id = ? WHERE key = ?
        """.trimMargin(), 5) {
          bindLong(0, created_at)
          bindLong(1, updated_at)
          bindLong(2, deleted_at)
          bindString(3, author_id)
          bindString(4, key)
        }
    notifyQueries(1757822854) { emit ->
      emit("hidden_recurring_pattern")
    }
    return result
  }

  /**
   * Keeps the bound pair in fields, so each re-run after a sync_shadow notification binds the same
   * entityType and recordId.
   */
  private inner class SelectShadowQuery<out T : Any>(
    public val entityType: String,
    public val recordId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on the whole sync_shadow table, so a write to any pair re-runs this query, not only
     * writes to its own pair.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("sync_shadow", listener = listener)
    }

    /**
     * Names the same table as addListener, so the driver removes the listener it registered there.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("sync_shadow", listener = listener)
    }

    /**
     * Selects only the fields column. The bind count 2 matches the two placeholders.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(313571237,
        "SELECT fields FROM sync_shadow WHERE entity_type = ? AND record_id = ?",
        mapper, 2) {
      bindString(0, entityType)
      bindString(1, recordId)
    }

    override fun toString(): String = "Sync.sq:selectShadow"
  }

  private inner class SelectOutboxQuery<out T : Any>(
    public val entityType: String,
    public val recordId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("sync_outbox", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sync_outbox", listener = listener)
    }

    /**
     * Uses the same pair filter as SelectShadowQuery, but reads sync_outbox and returns all four
     * columns, rejected included.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(211624514,
        "SELECT sync_outbox.entity_type, sync_outbox.record_id, sync_outbox.fields, sync_outbox.rejected FROM sync_outbox WHERE entity_type = ? AND record_id = ?",
        mapper, 2) {
      bindString(0, entityType)
      bindString(1, recordId)
    }

    override fun toString(): String = "Sync.sq:selectOutbox"
  }

  private inner class SelectLocalValueQuery<out T : Any>(
    public val key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Re-runs on every local_state write, for any key.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("local_state", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("local_state", listener = listener)
    }

    /**
     * A key with no row gives an empty cursor, so the mapper is not called for it.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-524476213,
        "SELECT value FROM local_state WHERE key = ?",
        mapper, 1) {
      bindString(0, key)
    }

    override fun toString(): String = "Sync.sq:selectLocalValue"
  }

  private inner class AccountByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Any account write re-runs this query, including updates to other accounts.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("account", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("account", listener = listener)
    }

    /**
     * Has no deleted_at condition, so soft-deleted accounts are returned. The other by-id queries
     * in this class are built the same way.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1364475926,
        "SELECT account.id, account.name, account.type, account.currency, account.in_budget, account.archived, account.start_balance, account.start_date, account.terms_interest_rate, account.terms_start_date, account.terms_period_count, account.terms_period_unit, account.terms_capitalization, account.terms_payoff_step, account.terms_payoff_unit, account.external_source, account.external_id, account.created_at, account.updated_at, account.deleted_at, account.author_id, account.rate_bank, account.payment_system, account.count_in_savings FROM account WHERE id = ?",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Sync.sq:accountById"
  }

  private inner class CategoryByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("category", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("category", listener = listener)
    }

    /**
     * Uses the same column list as CategoryQueries.SelectByIdQuery, but without AND deleted_at IS
     * NULL.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1289967527,
        "SELECT category.id, category.parent_id, category.name, category.kind, category.archived, category.is_system, category.color, category.icon, category.external_source, category.external_id, category.created_at, category.updated_at, category.deleted_at, category.author_id FROM category WHERE id = ?",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Sync.sq:categoryById"
  }

  private inner class PayeeByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("payee", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("payee", listener = listener)
    }

    /**
     * The column order here fixes the indexes payeeById reads: name at 1 and author_id at 7.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(152933745,
        "SELECT payee.id, payee.name, payee.external_source, payee.external_id, payee.created_at, payee.updated_at, payee.deleted_at, payee.author_id FROM payee WHERE id = ?",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Sync.sq:payeeById"
  }

  private inner class TagByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("tag", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("tag", listener = listener)
    }

    /**
     * The tag SELECT lists archived at index 2, which tagById reads with !!.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1995098755,
        "SELECT tag.id, tag.name, tag.archived, tag.external_source, tag.external_id, tag.created_at, tag.updated_at, tag.deleted_at, tag.author_id FROM tag WHERE id = ?",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Sync.sq:tagById"
  }

  private inner class OperationByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("operation", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("operation", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1555030896,
        "SELECT operation.id, operation.kind, operation.date, operation.outcome_account_id, operation.outcome_amount, operation.income_account_id, operation.income_amount, operation.category_id, operation.payee_id, operation.comment, operation.recurring_operation_id, operation.original_payee, operation.external_source, operation.external_id, operation.created_at, operation.updated_at, operation.deleted_at, operation.author_id, operation.original_amount, operation.original_currency, operation.conversion_source FROM operation WHERE id = ?",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Sync.sq:operationById"
  }

  private inner class OperationTagsQuery<out T : Any>(
    public val operationId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on operation_tag only, so writing an operation row alone does not re-run it.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("operation_tag", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("operation_tag", listener = listener)
    }

    /**
     * tag_id is bound and read as text, so ORDER BY sorts the ids by text, and "t10" comes before
     * "t2".
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1554516777,
        "SELECT tag_id FROM operation_tag WHERE operation_id = ? ORDER BY tag_id",
        mapper, 1) {
      bindString(0, operationId)
    }

    override fun toString(): String = "Sync.sq:operationTags"
  }

  private inner class RecurringOperationByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("recurring_operation", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("recurring_operation", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1123435813,
        "SELECT recurring_operation.id, recurring_operation.kind, recurring_operation.outcome_account_id, recurring_operation.outcome_amount, recurring_operation.income_account_id, recurring_operation.income_amount, recurring_operation.category_id, recurring_operation.payee_id, recurring_operation.comment, recurring_operation.start_date, recurring_operation.end_date, recurring_operation.interval_unit, recurring_operation.interval_step, recurring_operation.external_source, recurring_operation.external_id, recurring_operation.created_at, recurring_operation.updated_at, recurring_operation.deleted_at, recurring_operation.author_id, recurring_operation.weekdays, recurring_operation.month_day, recurring_operation.occurrence_count, recurring_operation.track_from FROM recurring_operation WHERE id = ?",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Sync.sq:recurringOperationById"
  }

  private inner class RecurringOccurrenceByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("recurring_occurrence", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("recurring_occurrence", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-646830217,
        "SELECT recurring_occurrence.id, recurring_occurrence.recurring_operation_id, recurring_occurrence.date, recurring_occurrence.state, recurring_occurrence.operation_id, recurring_occurrence.created_at, recurring_occurrence.updated_at, recurring_occurrence.deleted_at, recurring_occurrence.author_id FROM recurring_occurrence WHERE id = ?",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Sync.sq:recurringOccurrenceById"
  }

  private inner class RecurringOccurrenceByKeyQuery<out T : Any>(
    public val recurringOperationId: String,
    public val date: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("recurring_occurrence", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("recurring_occurrence", listener = listener)
    }

    /**
     * Binds recurringOperationId and date in placeholder order. Both must match for a row to come
     * back.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1423101827,
        "SELECT recurring_occurrence.id, recurring_occurrence.recurring_operation_id, recurring_occurrence.date, recurring_occurrence.state, recurring_occurrence.operation_id, recurring_occurrence.created_at, recurring_occurrence.updated_at, recurring_occurrence.deleted_at, recurring_occurrence.author_id FROM recurring_occurrence WHERE recurring_operation_id = ? AND date = ?",
        mapper, 2) {
      bindString(0, recurringOperationId)
      bindLong(1, date)
    }

    override fun toString(): String = "Sync.sq:recurringOccurrenceByKey"
  }

  private inner class BudgetAllocationByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("budget_allocation", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("budget_allocation", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2137399072,
        "SELECT budget_allocation.id, budget_allocation.category_id, budget_allocation.month, budget_allocation.amount, budget_allocation.currency, budget_allocation.external_source, budget_allocation.external_id, budget_allocation.created_at, budget_allocation.updated_at, budget_allocation.deleted_at, budget_allocation.author_id FROM budget_allocation WHERE id = ?",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Sync.sq:budgetAllocationById"
  }

  private inner class BudgetAllocationByKeyQuery<out T : Any>(
    public val categoryId: String,
    public val month: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("budget_allocation", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("budget_allocation", listener = listener)
    }

    /**
     * Worked case for one category and month: row A is live with updated_at 100, row B is deleted
     * with updated_at 300, and row C is deleted with updated_at 200. deleted_at IS NOT NULL sorts
     * as 0 for A and 1 for B and C, so A comes first despite its older updated_at, and LIMIT 1
     * returns A. Without A, B (300) sorts before C (200) and is returned. Between two live rows,
     * updated_at alone decides.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1834859718,
        "SELECT budget_allocation.id, budget_allocation.category_id, budget_allocation.month, budget_allocation.amount, budget_allocation.currency, budget_allocation.external_source, budget_allocation.external_id, budget_allocation.created_at, budget_allocation.updated_at, budget_allocation.deleted_at, budget_allocation.author_id FROM budget_allocation WHERE category_id = ? AND month = ? ORDER BY deleted_at IS NOT NULL, updated_at DESC LIMIT 1",
        mapper, 2) {
      bindString(0, categoryId)
      bindLong(1, month)
    }

    override fun toString(): String = "Sync.sq:budgetAllocationByKey"
  }

  private inner class CategoryGoalByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("category_goal", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("category_goal", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(693845644,
        "SELECT category_goal.id, category_goal.category_id, category_goal.type, category_goal.amount, category_goal.currency, category_goal.target_month, category_goal.created_at, category_goal.updated_at, category_goal.deleted_at, category_goal.author_id FROM category_goal WHERE id = ?",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Sync.sq:categoryGoalById"
  }

  private inner class CategoryGoalByKeyQuery<out T : Any>(
    public val categoryId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("category_goal", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("category_goal", listener = listener)
    }

    /**
     * Makes the same choice as BudgetAllocationByKeyQuery, keyed by category alone. A category
     * with a live goal updated at 100 and a deleted goal updated at 300 yields the live one.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(34380558,
        "SELECT category_goal.id, category_goal.category_id, category_goal.type, category_goal.amount, category_goal.currency, category_goal.target_month, category_goal.created_at, category_goal.updated_at, category_goal.deleted_at, category_goal.author_id FROM category_goal WHERE category_id = ? ORDER BY deleted_at IS NOT NULL, updated_at DESC LIMIT 1",
        mapper, 1) {
      bindString(0, categoryId)
    }

    override fun toString(): String = "Sync.sq:categoryGoalByKey"
  }

  private inner class ExchangeRateByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("exchange_rate", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("exchange_rate", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1517012482,
        "SELECT exchange_rate.id, exchange_rate.date, exchange_rate.base_currency, exchange_rate.quote_currency, exchange_rate.rate, exchange_rate.source, exchange_rate.created_at, exchange_rate.updated_at, exchange_rate.deleted_at, exchange_rate.author_id FROM exchange_rate WHERE id = ?",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Sync.sq:exchangeRateById"
  }

  private inner class ExchangeRateByKeyQuery<out T : Any>(
    public val date: Long,
    public val baseCurrency: String,
    public val quoteCurrency: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("exchange_rate", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("exchange_rate", listener = listener)
    }

    /**
     * Uses the same ordering as the budget key query, but with no LIMIT. Live rows of any source
     * come first, newest updated_at first, then the soft-deleted ones. For a live row at 50, a
     * live row at 80 and a deleted row at 200, the order is 80, 50, 200.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(217255388,
        "SELECT exchange_rate.id, exchange_rate.date, exchange_rate.base_currency, exchange_rate.quote_currency, exchange_rate.rate, exchange_rate.source, exchange_rate.created_at, exchange_rate.updated_at, exchange_rate.deleted_at, exchange_rate.author_id FROM exchange_rate WHERE date = ? AND base_currency = ? AND quote_currency = ? ORDER BY deleted_at IS NOT NULL, updated_at DESC",
        mapper, 3) {
      bindLong(0, date)
      bindString(1, baseCurrency)
      bindString(2, quoteCurrency)
    }

    override fun toString(): String = "Sync.sq:exchangeRateByKey"
  }

  private inner class SettingByKeyQuery<out T : Any>(
    public val key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("setting", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("setting", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1225497471,
        "SELECT setting.key, setting.value, setting.created_at, setting.updated_at, setting.deleted_at, setting.author_id FROM setting WHERE key = ?",
        mapper, 1) {
      // key is the only bound parameter. Settings are matched on it directly, with no deleted_at
      // condition.
      bindString(0, key)
    }

    override fun toString(): String = "Sync.sq:settingByKey"
  }

  private inner class HiddenPatternByKeyQuery<out T : Any>(
    public val key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("hidden_recurring_pattern", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("hidden_recurring_pattern", listener = listener)
    }

    /**
     * Matches the pattern by key with no deleted_at filter, so a soft-deleted key is still found.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1991925579,
        "SELECT hidden_recurring_pattern.key, hidden_recurring_pattern.created_at, hidden_recurring_pattern.updated_at, hidden_recurring_pattern.deleted_at, hidden_recurring_pattern.author_id FROM hidden_recurring_pattern WHERE key = ?",
        mapper, 1) {
      bindString(0, key)
    }

    override fun toString(): String = "Sync.sq:hiddenPatternByKey"
  }
}
