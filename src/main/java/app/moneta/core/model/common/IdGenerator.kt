package app.moneta.core.model.common

import kotlin.uuid.Uuid

/** Factory for new entity identifiers. */
interface IdGenerator {
    /**
     * Each call is expected to yield an id no existing entity uses.
     */
    fun newId(): Uuid
}
