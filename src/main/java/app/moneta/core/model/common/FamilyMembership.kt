package app.moneta.core.model.common

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

// Whether the current session belongs to a family; None is never in one.
fun interface FamilyMembership {
    /** Live flag: true while the current session is in a family. */
    fun observeInFamily(): Flow<Boolean>

    companion object {
        // Emits false once and completes, so the session is never in a family.
        val None: FamilyMembership = FamilyMembership { flowOf(false) }
    }
}
