package app.moneta.core.model.common

// Supplies the author of rows being recorded.
interface AuthorProvider {
    /** The author of rows recorded right now. */
    fun currentAuthorId(): AuthorId
}
