/*
 * Gives typed SQL access to the payee table through a SqlDriver. Reads return Query objects that
 * run their SQL only when executed, while writes run at once. Each select has a generic form that
 * passes the eight columns, in SELECT order, to a caller mapper, and a short form that builds a
 * Payee. Insert, rename and softDelete call notifyQueries with "payee" after executing, so queries
 * listening on that table re-run. countLiveReferences listens on operation and recurring_operation
 * instead, because its count depends on those tables.
 */
package app.moneta.core.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class PayeeQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor indexes 0 to 7 follow the SELECT column order. Columns read with !! (id, name,
   * created_at, updated_at, author_id) throw if NULL, and the other three pass through as
   * nullable. Rows with deleted_at set are left out, and the "payee" table list ties listeners to
   * that table.
   */
  fun <T : Any> selectAll(mapper: (
    id: String,
    name: String,
    external_source: String?,
    external_id: String?,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long?,
    author_id: String,
  ) -> T): Query<T> = Query(-28217446, arrayOf("payee"), driver, "Payee.sq", "selectAll", """
  |SELECT payee.id, payee.name, payee.external_source, payee.external_id, payee.created_at, payee.updated_at, payee.deleted_at, payee.author_id FROM payee WHERE deleted_at IS NULL
  """.trimMargin()) { cursor ->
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

  fun selectAll(): Query<Payee> = selectAll { id, name, external_source, external_id, created_at,
      updated_at, deleted_at, author_id ->
    Payee(
      id,
      name,
      external_source,
      external_id,
      created_at,
      updated_at,
      deleted_at,
      author_id
    )
  }

  /**
   * The id and live-row filter is applied in SelectByIdQuery, so a soft-deleted payee yields no
   * row here.
   */
  fun <T : Any> selectById(id: String, mapper: (
    id: String,
    name: String,
    external_source: String?,
    external_id: String?,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long?,
    author_id: String,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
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

  /**
   * The row's id is named id_ so it does not shadow the id argument.
   */
  fun selectById(id: String): Query<Payee> = selectById(id) { id_, name, external_source,
      external_id, created_at, updated_at, deleted_at, author_id ->
    Payee(
      id_,
      name,
      external_source,
      external_id,
      created_at,
      updated_at,
      deleted_at,
      author_id
    )
  }

  /**
   * Either argument may be null. SelectByExternalQuery then compares with IS, so a null matches
   * rows whose column is NULL. There is no deleted_at filter, so soft-deleted payees are returned
   * as well.
   */
  fun <T : Any> selectByExternal(
    source: String?,
    externalId: String?,
    mapper: (
      id: String,
      name: String,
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
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6),
      cursor.getString(7)!!
    )
  }

  fun selectByExternal(source: String?, externalId: String?): Query<Payee> =
      selectByExternal(source, externalId) { id, name, external_source_, external_id_,
      created_at, updated_at, deleted_at, author_id ->
    Payee(
      id,
      name,
      external_source_,
      external_id_,
      created_at,
      updated_at,
      deleted_at,
      author_id
    )
  }

  /**
   * Result is live operations plus live recurring operations with this payee_id. For example, 3
   * operations and 1 recurring operation give 4. A null id counts rows whose payee_id is NULL.
   */
  fun countLiveReferences(id: String?): Query<Long> = CountLiveReferencesQuery(id) { cursor ->
    cursor.getLong(0)!!
  }

  fun insert(payee: Payee): QueryResult<Long> {
    // All eight fields are bound in column order, and nullable ones are bound as SQL NULL.
    val result = driver.execute(-1866957244, """INSERT INTO payee (id, name, external_source, external_id, created_at, updated_at, deleted_at, author_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?)""", 8) {
          bindString(0, payee.id)
          bindString(1, payee.name)
          bindString(2, payee.external_source)
          bindString(3, payee.external_id)
          bindLong(4, payee.created_at)
          bindLong(5, payee.updated_at)
          bindLong(6, payee.deleted_at)
          bindString(7, payee.author_id)
        }
    // Notification comes after the write so that re-run queries see the new row.
    notifyQueries(-1866957244) { emit ->
      emit("payee")
    }
    return result
  }

  fun rename(
    name: String,
    updatedAt: Long,
    id: String,
  ): QueryResult<Long> {
    // Parameters bind in placeholder order: name, updatedAt, id. There is no deleted_at check, so
    // a soft-deleted row is renamed too.
    val result = driver.execute(-1617759543, """UPDATE payee SET name = ?, updated_at = ? WHERE id = ?""", 3) {
          bindString(0, name)
          bindLong(1, updatedAt)
          bindString(2, id)
        }
    notifyQueries(-1617759543) { emit ->
      emit("payee")
    }
    return result
  }

  fun softDelete(
    deletedAt: Long?,
    updatedAt: Long,
    id: String,
  ): QueryResult<Long> {
    // Passing null for deletedAt clears the mark, so the payee shows up again in selectAll and
    // selectById.
    val result = driver.execute(186195072, """UPDATE payee SET deleted_at = ?, updated_at = ? WHERE id = ?""", 3) {
          bindLong(0, deletedAt)
          bindLong(1, updatedAt)
          bindString(2, id)
        }
    notifyQueries(186195072) { emit ->
      emit("payee")
    }
    return result
  }

  /**
   * Holds the id to bind. The query listens on the payee table because only that table affects its
   * rows.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("payee", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("payee", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-874699527, """SELECT payee.id, payee.name, payee.external_source, payee.external_id, payee.created_at, payee.updated_at, payee.deleted_at, payee.author_id FROM payee WHERE id = ? AND deleted_at IS NULL""", mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Payee.sq:selectById"
  }

  private inner class SelectByExternalQuery<out T : Any>(
    public val source: String?,
    public val externalId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("payee", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("payee", listener = listener)
    }

    /**
     * The SQL text changes with which arguments are null, so no fixed identifier is passed. With
     * source null the clause becomes "external_source IS ?" bound to NULL, which matches NULL
     * rows, whereas "= NULL" would match none.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null, """
    |SELECT payee.id, payee.name, payee.external_source, payee.external_id, payee.created_at, payee.updated_at, payee.deleted_at, payee.author_id FROM payee
    |WHERE external_source ${ if (source == null) "IS" else "=" } ? AND external_id ${ if (externalId == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 2) {
      bindString(0, source)
      bindString(1, externalId)
    }

    override fun toString(): String = "Payee.sq:selectByExternal"
  }

  private inner class CountLiveReferencesQuery<out T : Any>(
    public val id: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on the referencing tables rather than payee, since inserts or deletes there change
     * the count.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("operation", "recurring_operation", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("operation", "recurring_operation", listener = listener)
    }

    /**
     * The same id is bound to both placeholders. The two conditionals are written differently but
     * choose IS or = the same way, so both subqueries compare payee_id alike.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null, """
    |SELECT
    |    (SELECT COUNT(*) FROM operation o WHERE o.deleted_at IS NULL AND o.payee_id ${ if (id == null) "IS" else "=" } ?)
    |    + (SELECT COUNT(*) FROM recurring_operation r WHERE r.deleted_at IS NULL AND r.payee_id ${ if (id != null) "=" else "IS" } ?)
    """.trimMargin(), mapper, 2) {
      bindString(0, id)
      bindString(1, id)
    }

    override fun toString(): String = "Payee.sq:countLiveReferences"
  }
}
