package app.moneta.sync.client

import app.moneta.core.model.common.AuthorDirectory
import app.moneta.core.model.common.AuthorId
import app.moneta.sync.client.engine.SyncEngine
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * [AuthorDirectory] over the family snapshot: a row's author is the family member whose id it
 * carries. Outside a family no author has a name.
 */
class FamilyAuthorDirectory(private val engine: SyncEngine) : AuthorDirectory {
    override fun observeNames(): Flow<Map<AuthorId, String>> =
        engine.family.map { family ->
            // Member ids that are not UUIDs can't be row authors and are left out.
            family?.members.orEmpty()
                .mapNotNull { member -> Uuid.parseOrNull(member.id)?.let { AuthorId(it) to member.name } }
                .toMap()
        }
}
