package app.moneta.imports.zenmoney

import app.moneta.imports.zenmoney.model.ZenmoneyToken

/**
 * Persists a ZenMoney token on the device.
 */
interface ZenmoneyTokenStore {
    /**
     * Null means no token is currently stored.
     */
    suspend fun read(): ZenmoneyToken?
    suspend fun save(token: ZenmoneyToken)
    suspend fun clear()
}
