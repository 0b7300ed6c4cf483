package app.moneta.sync.client

import android.content.Context
import app.moneta.imports.zenmoney.model.ZenmoneyToken
import app.moneta.imports.zenmoney.token.AndroidZenmoneyTokenStore

/**
 * Android [SyncTokenStore] backed by the Keystore: the device token is kept the way the import
 * token is, encrypted with its own AES/GCM Keystore key in a file in
 * [Context.getNoBackupFilesDir].
 */
class AndroidSyncTokenStore(context: Context) : SyncTokenStore {
    private val store = AndroidZenmoneyTokenStore(context, fileName = "sync.token", keyAlias = "moneta_sync_token")

    override suspend fun read(): String? = store.read()?.value

    override suspend fun save(token: String) = store.save(ZenmoneyToken(token))

    override suspend fun clear() = store.clear()
}
