package app.moneta.core.database.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOneOrNull
import app.moneta.core.database.Exchange_rate
import app.moneta.core.database.MonetaDatabase
import app.moneta.core.database.internal.ChangeType
import app.moneta.core.database.internal.EntityType
import app.moneta.core.database.internal.RecordWriter
import app.moneta.core.database.internal.WriteScope
import app.moneta.core.database.internal.toDbDate
import app.moneta.core.database.internal.toUuid
import app.moneta.core.model.common.DomainException
import app.moneta.core.model.common.IdGenerator
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.rate.ExchangeRate
import app.moneta.core.model.rate.ExchangeRateId
import app.moneta.core.model.rate.ExchangeRateInput
import app.moneta.core.model.repository.ExchangeRateRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.datetime.LocalDate

internal class SqlExchangeRateRepository(
    private val database: MonetaDatabase,
    private val writer: RecordWriter,
    private val idGenerator: IdGenerator,
    private val dispatcher: CoroutineDispatcher,
) : ExchangeRateRepository {

    private val queries get() = database.exchangeRateQueries

    /**
     * Currency codes and dates are passed to the query in their database forms, value and
     * toDbDate.
     */
    override fun observeRates(base: CurrencyCode, quote: CurrencyCode, from: LocalDate, to: LocalDate): Flow<List<ExchangeRate>> =
        queries.selectRange(base.value, quote.value, from.toDbDate(), to.toDbDate())
            .asFlow()
            .mapToList(dispatcher)
            .map { rows -> rows.map { it.toDomain() } }

    /**
     * Emits null while no row matches, so callers must handle a missing rate.
     */
    override fun observeRateOnOrBefore(base: CurrencyCode, quote: CurrencyCode, date: LocalDate): Flow<ExchangeRate?> =
        queries.selectOnOrBefore(base.value, quote.value, date.toDbDate())
            .asFlow()
            .mapToOneOrNull(dispatcher)
            .map { row -> row?.toDomain() }

    override suspend fun upsert(input: ExchangeRateInput): ExchangeRateId =
        writer.write { upsertRow(input) }

    override suspend fun upsertAll(inputs: List<ExchangeRateInput>): List<ExchangeRateId> =
        if (inputs.isEmpty()) {
            emptyList()
        } else {
            // The whole batch runs inside a single writer.write call. Ids come back in the same
            // order as the inputs.
            writer.write { inputs.map { upsertRow(it) } }
        }

    // Updates the rate stored for the same date and currency pair, or inserts a new row.
    private fun WriteScope.upsertRow(input: ExchangeRateInput): ExchangeRateId {
        // Date plus base and quote currency form the lookup key, so a second input for the same
        // day and pair updates the first row.
        val existing = queries.selectByKey(input.date.toDbDate(), input.base.value, input.quote.value).executeAsOneOrNull()
        if (existing != null) {
            // Only rate, source, timestamp and id are passed, so the existing row keeps its id.
            queries.update(input.rate.scaled, input.source.name, now, existing.id)
            logChange(EntityType.EXCHANGE_RATE, existing.id, ChangeType.UPDATE)
            // The stored id string is parsed back to a UUID so updated and inserted rows return
            // the same id type.
            return ExchangeRateId(existing.id.toUuid())
        }
        val id = idGenerator.newId()
        queries.insert(
            Exchange_rate(
                id = id.toString(),
                date = input.date.toDbDate(),
                base_currency = input.base.value,
                quote_currency = input.quote.value,
                rate = input.rate.scaled,
                source = input.source.name,
                created_at = now,
                updated_at = now,
                deleted_at = null,
                author_id = authorId,
            ),
        )
        logChange(EntityType.EXCHANGE_RATE, id.toString(), ChangeType.CREATE)
        return ExchangeRateId(id)
    }

    override suspend fun delete(id: ExchangeRateId) {
        val key = id.value.toString()
        writer.write {
            // The existence check runs inside the write. A missing id throws NotFound before
            // anything is deleted or logged.
            if (queries.selectById(key).executeAsOneOrNull() == null) {
                throw DomainException.NotFound("ExchangeRate", key)
            }
            // The row is marked with softDelete using the current time rather than removed.
            queries.softDelete(now, now, key)
            logChange(EntityType.EXCHANGE_RATE, key, ChangeType.DELETE)
        }
    }
}
