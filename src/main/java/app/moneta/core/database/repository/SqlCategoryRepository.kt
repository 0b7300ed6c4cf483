/*
 * Implements the category repository on SQLDelight. Reads are exposed as flows that re-run their
 * query when the table changes and map rows to domain objects on the given dispatcher. Create,
 * update and delete each run inside writer.write, where they check the category rules, write the
 * row with the scope's now and authorId, and then record a change entry through logChange. Each
 * rule check throws a DomainException before its write statement runs.
 */
package app.moneta.core.database.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOneOrNull
import app.moneta.core.database.CategoryQueries
import app.moneta.core.database.MonetaDatabase
import app.moneta.core.database.internal.ChangeType
import app.moneta.core.database.internal.EntityType
import app.moneta.core.database.internal.RecordWriter
import app.moneta.core.database.internal.WriteScope
import app.moneta.core.database.internal.toBool
import app.moneta.core.database.internal.toDb
import app.moneta.core.model.category.Category
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.category.CategoryInput
import app.moneta.core.model.common.DomainException
import app.moneta.core.model.common.ExternalRef
import app.moneta.core.model.common.IdGenerator
import app.moneta.core.model.repository.CategoryRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

internal class SqlCategoryRepository(
  private val database: MonetaDatabase,
  private val writer: RecordWriter,
  private val idGenerator: IdGenerator,
  private val dispatcher: CoroutineDispatcher,
) : CategoryRepository {

  private val queries: CategoryQueries
    get() = database.categoryQueries

  /**
   * Archived rows are still loaded. They are dropped in memory after mapping, so with
   * includeArchived false only rows whose archived flag is false remain.
   */
  override fun observeCategories(includeArchived: Boolean): Flow<List<Category>> =
    queries.selectAll()
      .asFlow()
      .mapToList(dispatcher)
      .map { rows ->
        rows
          .map { it.toDomain() }
          .filter { includeArchived || !it.archived }
          .sortedByName { it.name }
      }

  /**
   * Emits null when no row has this id, and emits again on each table change.
   */
  override fun observeCategory(id: CategoryId): Flow<Category?> =
    queries.selectById(id.value.toString())
      .asFlow()
      .mapToOneOrNull(dispatcher)
      .map { row -> row?.toDomain() }

  override suspend fun create(input: CategoryInput, externalRef: ExternalRef?): CategoryId {
    // The id is generated before any validation, so a create that fails its checks simply discards
    // it.
    val id = idGenerator.newId()
    writer.write {
      // The parent is validated only when one is given; a null parentId creates a top-level
      // category.
      input.parentId?.let { requireValidParent(it.value.toString()) }
      // is_system is always 0 here, so categories created through this method are never system
      // ones. created_at and updated_at share the same now.
      queries.insert(
        app.moneta.core.database.Category(
          id = id.toString(),
          parent_id = input.parentId?.value?.toString(),
          name = input.name,
          kind = input.kind.name,
          archived = input.archived.toDb(),
          is_system = 0L,
          color = input.color?.toLong(),
          icon = input.icon,
          external_source = externalRef?.source?.name,
          external_id = externalRef?.id,
          created_at = now,
          updated_at = now,
          deleted_at = null,
          author_id = authorId,
        ),
      )
      logChange(EntityType.CATEGORY, id.toString(), ChangeType.CREATE)
    }
    return CategoryId(id)
  }

  override suspend fun update(id: CategoryId, input: CategoryInput) {
    val key = id.value.toString()
    writer.write {
      // System rows are rejected before any other check runs.
      if (database.requireCategory(key).is_system.toBool()) {
        throw DomainException.Conflict("System category cannot be changed")
      }
      input.parentId?.let { parentId ->
        val parentKey = parentId.value.toString()
        if (parentKey == key) {
          throw DomainException.InvalidInput("Category cannot be its own parent")
        }
        // This enforces the two-level rule from the child side: a category that already has live
        // children would become a middle level if it got a parent. The check runs only when a
        // parent is set, so clearing the parent is never blocked by children.
        if (queries.countLiveChildren(key).executeAsOne() > 0L) {
          throw DomainException.Conflict("Category with children cannot get a parent")
        }
        requireValidParent(parentKey)
      }
      // Every field from input overwrites the stored value, including parent_id, so a null
      // parentId moves the category to the top level.
      queries.update(
        parent_id = input.parentId?.value?.toString(),
        name = input.name,
        kind = input.kind.name,
        archived = input.archived.toDb(),
        color = input.color?.toLong(),
        icon = input.icon,
        updated_at = now,
        id = key,
      )
      logChange(EntityType.CATEGORY, key, ChangeType.UPDATE)
    }
  }

  override suspend fun delete(id: CategoryId) {
    val key = id.value.toString()
    // The checks run in order (system flag, live children, live referencing operations), and the
    // first one that fails throws.
    writer.write {
      if (database.requireCategory(key).is_system.toBool()) {
        throw DomainException.Conflict("System category cannot be deleted")
      }
      if (queries.countLiveChildren(key).executeAsOne() > 0L) {
        throw DomainException.Conflict("Category $key has live subcategories")
      }
      if (queries.countLiveReferences(key).executeAsOne() > 0L) {
        throw DomainException.Conflict("Category $key is referenced by live operations")
      }
      // The row is marked deleted instead of removed, and the query takes the same now twice.
      queries.softDelete(now, now, key)
      logChange(EntityType.CATEGORY, key, ChangeType.DELETE)
    }
  }

  override suspend fun findByExternalRef(ref: ExternalRef): Category? =
    withContext(dispatcher) {
      // Returns null when no row matches both the source name and the id.
      queries.selectByExternal(ref.source.name, ref.id).executeAsOneOrNull()?.toDomain()
    }

  /**
   * Accepts only a non-system parent that has no parent of its own. For example, if B sits under
   * A, choosing B as the parent of C fails because B.parent_id is set.
   */
  private fun WriteScope.requireValidParent(parentKey: String) {
    val parent = database.requireCategory(parentKey)
    if (parent.is_system.toBool()) {
      throw DomainException.Conflict("System category cannot be a parent")
    }
    // Категории имеют ровно два уровня: родитель сам не может иметь родителя
    if (parent.parent_id != null) {
      throw DomainException.InvalidInput("Categories have only two levels")
    }
  }
}
