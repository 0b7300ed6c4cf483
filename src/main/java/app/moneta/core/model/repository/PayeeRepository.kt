/*
 * Payees are identified by PayeeId and named by a plain String rather than an input object.
 */
package app.moneta.core.model.repository

import app.moneta.core.model.common.ExternalRef
import app.moneta.core.model.payee.Payee
import app.moneta.core.model.payee.PayeeId
import kotlinx.coroutines.flow.Flow

interface PayeeRepository {
    /**
     * Returns the PayeeId that rename and delete later take.
     */
    suspend fun create(name: String, externalRef: ExternalRef? = null): PayeeId

    suspend fun rename(id: PayeeId, name: String)

    suspend fun delete(id: PayeeId)

    fun observePayees(): Flow<List<Payee>>

    /** Lookup by name. */
    suspend fun findByName(name: String): PayeeId?

    /** Stable-identity lookup by external reference. */
    suspend fun findByExternalRef(ref: ExternalRef): Payee?
}
