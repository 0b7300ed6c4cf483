/*
 * Tags can be created, updated and deleted by TagId, observed as a list, and looked up by name or
 * external reference.
 */
package app.moneta.core.model.repository

import app.moneta.core.model.common.ExternalRef
import app.moneta.core.model.tag.Tag
import app.moneta.core.model.tag.TagId
import app.moneta.core.model.tag.TagInput
import kotlinx.coroutines.flow.Flow

interface TagRepository {
    suspend fun create(input: TagInput, externalRef: ExternalRef? = null): TagId

    suspend fun update(id: TagId, input: TagInput)

    suspend fun delete(id: TagId)

    /**
     * Archived tags are in the list unless false is passed.
     */
    fun observeTags(includeArchived: Boolean = true): Flow<List<Tag>>

    /** Lookup by name. */
    suspend fun findByName(name: String): TagId?

    /** Stable-identity lookup by external reference. */
    suspend fun findByExternalRef(ref: ExternalRef): Tag?
}
