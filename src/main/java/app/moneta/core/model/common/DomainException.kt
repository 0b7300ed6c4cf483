/*
 * Sealed, unchecked domain failures; a when over NotFound, Conflict and InvalidInput needs no else
 * branch.
 */
package app.moneta.core.model.common

sealed class DomainException(message: String) : RuntimeException(message) {
    class NotFound(entity: String, id: String) : DomainException("$entity not found: $id")
    class Conflict(reason: String) : DomainException(reason)
    class InvalidInput(reason: String) : DomainException(reason)
}
