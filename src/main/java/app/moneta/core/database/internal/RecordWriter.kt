package app.moneta.core.database.internal

import app.moneta.core.database.MonetaDatabase
import app.moneta.core.model.common.AuthorProvider
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Выполняет записи. Каждый вызов [write] создаёт [WriteScope] с общими для всех
 * своих действий `now` и `authorId` и выполняет блок в одной транзакции
 * [MonetaDatabase.transactionWithResult] на [dispatcher].
 */
internal class RecordWriter(
    private val database: MonetaDatabase,
    private val clock: Clock,
    private val authorProvider: AuthorProvider,
    private val dispatcher: CoroutineDispatcher,
) {
    /**
     * authorId and now are taken once per call, so every row and log entry written by the block
     * shares them.
     */
    suspend fun <R> write(block: WriteScope.() -> R): R = withContext(dispatcher) {
        // currentAuthorId runs its own transaction, so it is called before the write transaction
        // begins.
        val authorId = authorProvider.currentAuthorId().value.toString()
        val now = clock.now().toEpochMilliseconds()
        database.transactionWithResult { WriteScope(database, now, authorId).block() }
    }
}
