package app.moneta.core.model.common

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

// Maps author ids to display names; None yields an empty map.
fun interface AuthorDirectory {
    /** Live map of author id → display name. */
    fun observeNames(): Flow<Map<AuthorId, String>>

    companion object {
        // Emits one empty map and completes, so no author id resolves to a name.
        val None: AuthorDirectory = AuthorDirectory { flowOf(emptyMap()) }
    }
}
