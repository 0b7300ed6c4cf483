/*
 * Stores categories and exposes them as flows; create returns the new CategoryId, which update,
 * delete and observeCategory then take.
 */
package app.moneta.core.model.repository

import app.moneta.core.model.category.Category
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.category.CategoryInput
import app.moneta.core.model.common.ExternalRef
import kotlinx.coroutines.flow.Flow

interface CategoryRepository {
    suspend fun create(input: CategoryInput, externalRef: ExternalRef? = null): CategoryId

    suspend fun update(id: CategoryId, input: CategoryInput)

    suspend fun delete(id: CategoryId)

    fun observeCategory(id: CategoryId): Flow<Category?>

    /**
     * Archived categories are included unless the caller passes false.
     */
    fun observeCategories(includeArchived: Boolean = true): Flow<List<Category>>

    /** Stable-identity lookup by external reference. */
    suspend fun findByExternalRef(ref: ExternalRef): Category?
}
