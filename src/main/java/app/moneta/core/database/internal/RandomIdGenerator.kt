/*
 * Stateless generator of random identifiers, so one shared object serves every caller.
 */
package app.moneta.core.database.internal

import app.moneta.core.model.common.IdGenerator
import kotlin.uuid.Uuid

/** Случайные [Uuid] из `kotlin.uuid`. */
internal object RandomIdGenerator : IdGenerator {
    override fun newId(): Uuid = Uuid.random()
}
