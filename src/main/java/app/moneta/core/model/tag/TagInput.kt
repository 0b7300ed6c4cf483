/*
 * Holds editable tag fields; construction throws DomainException.InvalidInput when the name trims
 * to empty, such as "  ".
 */
package app.moneta.core.model.tag

import app.moneta.core.model.common.DomainException

data class TagInput(
    val name: String,
    val archived: Boolean,
) {
    init {
        if (name.trim().isEmpty()) throw DomainException.InvalidInput("Tag name must not be blank")
    }
}
