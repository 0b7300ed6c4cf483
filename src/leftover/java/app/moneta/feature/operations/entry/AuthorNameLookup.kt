package app.moneta.feature.operations.entry

import app.moneta.core.model.common.AuthorId

/** Resolves an author's name; absent ⇒ null. */
private class AuthorNameLookup {
    /**
     * Null when authorId is null or has no entry in names.
     */
    suspend operator fun invoke(authorId: AuthorId?, names: Map<AuthorId, String>): String? =
        authorId?.let { names[it] }
}
