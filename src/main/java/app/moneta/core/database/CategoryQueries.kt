/*
 * Runs the SQL for the category table through a SQLDelight driver. Reads return Query objects that
 * run their SQL when executed and again after each notification on the tables they listen to.
 * Writes run one statement and then notify "category" listeners. Removal is soft: softDelete
 * stamps deleted_at, which hides the row from every read except selectByExternal. The two count
 * queries report live children and live operation references for a category id.
 */
package app.moneta.core.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * These are the category table operations. Each write notifies listeners of the category table,
 * so live queries refresh.
 */
class CategoryQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Only rows with a null deleted_at are returned, the system category included. The cursor
   * indexes follow the SELECT column order.
   */
  fun <T : Any> selectAll(mapper: (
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
  ) -> T): Query<T> = Query(-761226706, arrayOf("category"), driver, "Category.sq", "selectAll", """
  |SELECT category.id, category.parent_id, category.name, category.kind, category.archived, category.is_system, category.color, category.icon, category.external_source, category.external_id, category.created_at, category.updated_at, category.deleted_at, category.author_id FROM category WHERE deleted_at IS NULL
  """.trimMargin()) { cursor ->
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

  /**
   * The mapper's parameter order matches Category's constructor, so ::Category can be passed
   * directly. Each cursor column feeds the parameter in the same position.
   */
  fun selectAll(): Query<Category> = selectAll(::Category)

  /**
   * Matches the id only while deleted_at is null, so a soft-deleted category comes back as an
   * empty result.
   */
  fun <T : Any> selectById(id: String, mapper: (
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
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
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

  fun selectById(id: String): Query<Category> = selectById(id, ::Category)

  /**
   * Both arguments may be null, and each null changes the SQL text. A null source with externalId
   * "42" runs "external_source IS ? AND external_id = ?", which matches rows with no source and
   * external_id '42'.
   */
  fun <T : Any> selectByExternal(
    source: String?,
    externalId: String?,
    mapper: (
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
    ) -> T,
  ): Query<T> = SelectByExternalQuery(source, externalId) { cursor ->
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

  fun selectByExternal(source: String?, externalId: String?): Query<Category> =
      selectByExternal(source, externalId, ::Category)

  /**
   * Counts the live categories whose parent_id is [id].
   */
  fun countLiveChildren(id: String?): Query<Long> = CountLiveChildrenQuery(id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Counts live operations and live recurring operations that use the category.
   */
  fun countLiveReferences(id: String?): Query<Long> = CountLiveReferencesQuery(id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Every column is written, including deleted_at. Bind indexes follow the column list in the
   * INSERT.
   */
  fun insert(category: Category): QueryResult<Long> {
    // The statement runs before notifyQueries, so listeners re-query after the row exists. If
    // execute throws, no notification is sent.
    val result = driver.execute(-1424524240, """
        |INSERT INTO category (id, parent_id, name, kind, archived, is_system, color, icon, external_source, external_id, created_at, updated_at, deleted_at, author_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 14) {
      bindString(0, category.id)
      // A null parent_id binds SQL NULL, which makes the new category top-level.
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
      // deleted_at is written as given. A non-null value inserts the row already soft-deleted:
      // selectAll and selectById skip it, but selectByExternal still finds it.
      bindLong(12, category.deleted_at)
      bindString(13, category.author_id)
    }
    // Only "category" is emitted, so countLiveReferences, which listens to operation and
    // recurring_operation, does not re-run after category writes.
    notifyQueries(-1424524240) { emit ->
      emit("category")
    }
    return result
  }

  /**
   * Leaves is_system, the external pair, created_at, deleted_at and author_id untouched. A null
   * parent_id makes the category top-level.
   */
  fun update(
    parent_id: String?,
    name: String,
    kind: String,
    archived: Long,
    color: Long?,
    icon: String?,
    updated_at: Long,
    id: String,
  ): QueryResult<Long> {
    // Bind indexes 0 to 6 follow the SET order and index 7 is the WHERE id. Reordering the SET
    // clause means renumbering the binds. WHERE filters on id alone, so soft-deleted rows are
    // updated too.
    val result = driver.execute(-1079578048, """
        |UPDATE category SET
        |    parent_id = ?,
        |    name = ?,
        |    kind = ?,
        |    archived = ?,
        |    color = ?,
        |    icon = ?,
        |    updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 8) {
      bindString(0, parent_id)
      bindString(1, name)
      bindString(2, kind)
      bindLong(3, archived)
      bindLong(4, color)
      bindString(5, icon)
      bindLong(6, updated_at)
      bindString(7, id)
    }
    notifyQueries(-1079578048) { emit ->
      emit("category")
    }
    // The driver's QueryResult carries the number of rows changed, so 0 shows that no category had
    // this id.
    return result
  }

  /**
   * deletedAt is nullable. A timestamp hides the row from the live reads, while null clears
   * deleted_at and makes the row live again. updated_at is stamped either way.
   */
  fun softDelete(
    deletedAt: Long?,
    updatedAt: Long,
    id: String,
  ): QueryResult<Long> {
    // WHERE filters on id alone, so deleting an already deleted row overwrites its deleted_at with
    // the new value.
    val result = driver.execute(-1062255508, """UPDATE category SET deleted_at = ?, updated_at = ? WHERE id = ?""", 3) {
          bindLong(0, deletedAt)
          bindLong(1, updatedAt)
          bindString(2, id)
        }
    // The emit lets selectAll, selectById and countLiveChildren listeners re-run and drop or
    // restore the row.
    notifyQueries(-1062255508) { emit ->
      emit("category")
    }
    return result
  }

  /**
   * Keeps id as a field so every re-run after a notification binds the same value.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      // Registers on the table that insert, update and softDelete notify, so any category write
      // re-runs this query.
      driver.addListener("category", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("category", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2123150107, """
    |SELECT category.id, category.parent_id, category.name, category.kind, category.archived, category.is_system, category.color, category.icon, category.external_source, category.external_id, category.created_at, category.updated_at, category.deleted_at, category.author_id FROM category WHERE id = ? AND deleted_at IS NULL
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Category.sq:selectById"
  }

  /**
   * Unlike selectAll and selectById, this has no deleted_at filter. A soft-deleted category with
   * the same external pair is still found.
   */
  private inner class SelectByExternalQuery<out T : Any>(
    public val source: String?,
    public val externalId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("category", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("category", listener = listener)
    }

    // Null arguments are compared with IS so that they match NULL columns.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT category.id, category.parent_id, category.name, category.kind, category.archived, category.is_system, category.color, category.icon, category.external_source, category.external_id, category.created_at, category.updated_at, category.deleted_at, category.author_id FROM category
    |WHERE external_source ${ if (source == null) "IS" else "=" } ? AND external_id ${ if (externalId == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 2) {
      bindString(0, source)
      bindString(1, externalId)
    }

    override fun toString(): String = "Category.sq:selectByExternal"
  }

  /**
   * Like the external lookup, its SQL text depends on whether id is null. For that reason execute
   * passes a null identifier and the driver prepares the statement afresh.
   */
  private inner class CountLiveChildrenQuery<out T : Any>(
    public val id: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("category", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("category", listener = listener)
    }

    // A null id is compared with IS, so it counts the live top-level categories.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT COUNT(*) FROM category WHERE deleted_at IS NULL AND parent_id ${ if (id == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      // With id "food", this counts rows whose parent_id is 'food' and whose deleted_at is null.
      // Archived children are not filtered out, so they count.
      bindString(0, id)
    }

    override fun toString(): String = "Category.sq:countLiveChildren"
  }

  /**
   * Reads category ids from other tables while living in CategoryQueries. Its listeners are
   * therefore on those tables, not on category.
   */
  private inner class CountLiveReferencesQuery<out T : Any>(
    public val id: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * The count comes from operation and recurring_operation, so changes to those tables, not to
     * category, re-run it.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("operation", "recurring_operation", listener = listener)
    }

    /**
     * Names the same two tables as addListener, so the listener is detached from both.
     */
    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("operation", "recurring_operation", listener = listener)
    }

    // Both subqueries bind the same id, with the same IS/= switch for null.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT
    |    (SELECT COUNT(*) FROM operation o WHERE o.deleted_at IS NULL AND o.category_id ${ if (id == null) "IS" else "=" } ?)
    |    + (SELECT COUNT(*) FROM recurring_operation r WHERE r.deleted_at IS NULL AND r.category_id ${ if (id == null) "IS" else "=" } ?)
    """.trimMargin(), mapper, 2) {
      // The same id is bound twice, once per subquery. For example, 3 live operations plus 2 live
      // recurring operations give 5, and soft-deleted rows in either table are not counted. With a
      // null id, both subqueries count rows that have no category.
      bindString(0, id)
      bindString(1, id)
    }

    /**
     * Query labels follow the pattern "Category.sq:" plus the query name, matching the other inner
     * queries.
     */
    override fun toString(): String = "Category.sq:countLiveReferences"
  }
}
