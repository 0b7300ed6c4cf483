package app.moneta.core.database.internal

import app.moneta.core.database.MonetaDatabase
import app.moneta.core.model.common.AuthorId
import app.moneta.core.model.common.AuthorProvider
import app.moneta.core.model.common.IdGenerator

/**
 * [AuthorProvider] локального устройства. Идентификатор устройства лениво-один-раз
 * генерируется при первом обращении и сохраняется в `setting_local` с ключом
 * `author_id`, поэтому персистится между запусками. Он используется как [AuthorId]
 * в метаданных записей.
 */
internal class LocalAuthorProvider(
    private val database: MonetaDatabase,
    private val idGenerator: IdGenerator,
) : AuthorProvider {

    /**
     * The read and the conditional insert run in one transaction, so the check and the write are
     * not split.
     */
    override fun currentAuthorId(): AuthorId = database.transactionWithResult {
        val stored = database.settingQueries
            .selectLocal("author_id")
            .executeAsOneOrNull()
        val raw = stored ?: idGenerator.newId().toString().also {
            database.settingQueries.insertLocal("author_id", it)
        }
        // A stored value that is not a valid UUID makes toUuid throw.
        AuthorId(raw.toUuid())
    }
}
