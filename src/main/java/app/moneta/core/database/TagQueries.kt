/*
 * Runs the SQL for the tag table through a SqlDriver and maps each row either into a
 * caller-supplied type or into a Tag. Reads return Query objects that execute lazily: selectAll
 * uses the library's generic Query with a fixed statement, while the three parameterized reads use
 * inner Query subclasses that bind their arguments on each execute and register listeners on the
 * tables they read. Writes execute at once and then call notifyQueries with their own identifier,
 * emitting "tag" so listeners on tag queries can re-run. countLiveReferences listens on
 * operation_tag and operation instead, so tag writes made here do not notify it.
 */
package app.moneta.core.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class TagQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The mapper receives the columns in SELECT order. Columns typed as non-null are unwrapped with
   * !!, so a NULL stored in id, name, archived, created_at, updated_at or author_id throws while
   * mapping. Rows with deleted_at set are filtered out.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    name: String,
    archived: Long,
    external_source: String?,
    external_id: String?,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long?,
    author_id: String,
  ) -> T): Query<T> = Query(367980360, arrayOf("tag"), driver, "Tag.sq", "selectAll",
      """SELECT tag.id, tag.name, tag.archived, tag.external_source, tag.external_id, tag.created_at, tag.updated_at, tag.deleted_at, tag.author_id FROM tag WHERE deleted_at IS NULL""") { cursor ->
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

  /**
   * Builds Tag values through the generic selectAll by passing each column straight through in the
   * same order.
   */
  public fun selectAll(): Query<Tag> = selectAll { id, name, archived, external_source,
      external_id, created_at, updated_at, deleted_at, author_id ->
    Tag(
      id,
      name,
      archived,
      external_source,
      external_id,
      created_at,
      updated_at,
      deleted_at,
      author_id
    )
  }

  /**
   * The id is captured now but bound only when the returned Query executes. A tag that is
   * soft-deleted yields no row, the same as an unknown id.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    name: String,
    archived: Long,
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
      cursor.getLong(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7),
      cursor.getString(8)!!
    )
  }

  /**
   * The lambda parameter is named id_ so it does not shadow the method's id argument.
   */
  public fun selectById(id: String): Query<Tag> = selectById(id) { id_, name, archived,
      external_source, external_id, created_at, updated_at, deleted_at, author_id ->
    Tag(
      id_,
      name,
      archived,
      external_source,
      external_id,
      created_at,
      updated_at,
      deleted_at,
      author_id
    )
  }

  /**
   * Either argument may be null, and the comparison then becomes IS so that a null argument
   * matches NULL columns. Unlike the other reads, this query does not exclude soft-deleted rows.
   */
  public fun <T : Any> selectByExternal(
    source: String?,
    externalId: String?,
    mapper: (
      id: String,
      name: String,
      archived: Long,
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
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7),
      cursor.getString(8)!!
    )
  }

  public fun selectByExternal(source: String?, externalId: String?): Query<Tag> =
      selectByExternal(source, externalId) { id, name, archived, external_source, external_id_,
      created_at, updated_at, deleted_at, author_id ->
    Tag(
      id,
      name,
      archived,
      external_source,
      external_id_,
      created_at,
      updated_at,
      deleted_at,
      author_id
    )
  }

  /**
   * COUNT(*) always yields exactly one row, so a tag with no links to live operations gives 0
   * rather than an empty result.
   */
  public fun countLiveReferences(id: String): Query<Long> = CountLiveReferencesQuery(id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Binds all nine columns in table order, passing the nullable ones as they are. The returned
   * QueryResult carries the driver's result for the statement.
   */
  public fun insert(tag: Tag): QueryResult<Long> {
    val result = driver.execute(478989654, """INSERT INTO tag (id, name, archived, external_source, external_id, created_at, updated_at, deleted_at, author_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)""", 9) {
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
    // Runs after the statement so that listeners re-querying "tag" see the new row.
    notifyQueries(478989654) { emit ->
      emit("tag")
    }
    return result
  }

  /**
   * Leaves external_source, external_id and deleted_at untouched. An id that matches no row
   * changes nothing but still triggers the notification.
   */
  public fun update(
    name: String,
    archived: Long,
    updatedAt: Long,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(823935846,
        """UPDATE tag SET name = ?, archived = ?, updated_at = ? WHERE id = ?""", 4) {
          bindString(0, name)
          bindLong(1, archived)
          bindLong(2, updatedAt)
          bindString(3, id)
        }
    notifyQueries(823935846) { emit ->
      emit("tag")
    }
    return result
  }

  /**
   * deletedAt is nullable, so passing null clears the mark and returns the tag to the reads that
   * filter on deleted_at.
   */
  public fun softDelete(
    deletedAt: Long?,
    updatedAt: Long,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-416574830,
        """UPDATE tag SET deleted_at = ?, updated_at = ? WHERE id = ?""", 3) {
          bindLong(0, deletedAt)
          bindLong(1, updatedAt)
          bindString(2, id)
        }
    notifyQueries(-416574830) { emit ->
      emit("tag")
    }
    return result
  }

  /**
   * Listeners are keyed by table name, so any write here that emits "tag" reaches every query of
   * this type.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("tag", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("tag", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1477469429,
        """SELECT tag.id, tag.name, tag.archived, tag.external_source, tag.external_id, tag.created_at, tag.updated_at, tag.deleted_at, tag.author_id FROM tag WHERE id = ? AND deleted_at IS NULL""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Tag.sq:selectById"
  }

  private inner class SelectByExternalQuery<out T : Any>(
    public val source: String?,
    public val externalId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("tag", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("tag", listener = listener)
    }

    /**
     * The SQL text changes with which arguments are null, so no fixed statement identifier is
     * passed. For example, source null and externalId "42" produce "external_source IS ? AND
     * external_id = ?", which binds NULL and "42".
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT tag.id, tag.name, tag.archived, tag.external_source, tag.external_id, tag.created_at, tag.updated_at, tag.deleted_at, tag.author_id FROM tag
    |WHERE external_source ${ if (source == null) "IS" else "=" } ? AND external_id ${ if (externalId != null) "=" else "IS" } ?
    """.trimMargin(), mapper, 2) {
      bindString(0, source)
      bindString(1, externalId)
    }

    override fun toString(): String = "Tag.sq:selectByExternal"
  }

  private inner class CountLiveReferencesQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on both joined tables, because a change to a link or to an operation's deleted_at
     * can change the count.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("operation_tag", "operation", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("operation_tag", "operation", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-197495802,
        """SELECT COUNT(*) FROM operation_tag ot
JOIN operation o ON o.id = ot.operation_id
WHERE ot.tag_id = ? AND o.deleted_at IS NULL""", mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Tag.sq:countLiveReferences"
  }
}
