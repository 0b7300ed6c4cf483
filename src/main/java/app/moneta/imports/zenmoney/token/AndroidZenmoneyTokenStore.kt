package app.moneta.imports.zenmoney.token

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import app.moneta.imports.zenmoney.ZenmoneyTokenStore
import app.moneta.imports.zenmoney.model.ZenmoneyToken
import java.io.File
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Android ZenMoney [ZenmoneyTokenStore] backed by the Keystore.
 *
 * The token is encrypted with an AES/GCM Keystore key and written to a file in
 * [Context.getNoBackupFilesDir]; the file holds the IV followed by the ciphertext.
 */
class AndroidZenmoneyTokenStore(
    context: Context,
    fileName: String = FILE_NAME,
    private val keyAlias: String = KEY_ALIAS,
) : ZenmoneyTokenStore {
    private val file = File(context.noBackupFilesDir, fileName)

    override suspend fun read(): ZenmoneyToken? =
        withContext(Dispatchers.IO) {
            // No file means no saved token; the key is left in place.
            if (!file.exists()) return@withContext null
            try {
                val payload = file.readBytes()
                // A payload of 12 bytes or fewer holds no ciphertext; check throws
                // IllegalStateException, which is caught below and treated as unreadable.
                check(payload.size > IV_SIZE_BYTES) { "Token file is too short" }
                val cipher = Cipher.getInstance(TRANSFORMATION)
                cipher.init(
                    Cipher.DECRYPT_MODE,
                    getOrCreateKey(),
                    GCMParameterSpec(TAG_SIZE_BITS, payload, 0, IV_SIZE_BYTES),
                )
                ZenmoneyToken(
                    String(cipher.doFinal(payload, IV_SIZE_BYTES, payload.size - IV_SIZE_BYTES), Charsets.UTF_8),
                )
            } catch (e: GeneralSecurityException) {
                // Unreadable: discard file and key so a new token can be saved.
                discardUnreadable()
            } catch (e: IOException) {
                discardUnreadable()
            } catch (e: IllegalStateException) {
                discardUnreadable()
            }
        }

    override suspend fun save(token: ZenmoneyToken) {
        withContext(Dispatchers.IO) {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
            val ciphertext = cipher.doFinal(token.value.toByteArray(Charsets.UTF_8))
            // The Keystore key picks its own IV at init, so it is read back from the cipher and
            // stored first: 12 bytes, then ciphertext with its tag.
            file.writeBytes(cipher.iv + ciphertext)
        }
    }

    override suspend fun clear() {
        withContext(Dispatchers.IO) {
            // Only the file is removed; the key stays and is reused by the next save.
            file.delete()
        }
    }

    /** Deletes the unreadable file and key so the store goes cleanly blank. Returns `null`. */
    private fun discardUnreadable(): ZenmoneyToken? {
        file.delete()
        try {
            // AndroidKeyStore must be loaded, with no parameter, before entries can be deleted.
            val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
            keyStore.deleteEntry(keyAlias)
        } catch (e: GeneralSecurityException) {
            // Best effort: the key is recreated on the next save.
        } catch (e: IOException) {
            // Best effort: the key is recreated on the next save.
        }
        return null
    }

    private fun getOrCreateKey(): SecretKey {
        // An existing key under the alias is reused; otherwise one is generated once and kept by
        // the Keystore.
        val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (keyStore.getKey(keyAlias, null) as? SecretKey)?.let { return it }

        val generator =
            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        generator.init(
            KeyGenParameterSpec
                .Builder(
                    keyAlias,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return generator.generateKey()
    }

    private companion object {
        const val FILE_NAME = "zenmoney.token"
        const val KEY_ALIAS = "moneta_zenmoney_token"
        const val KEYSTORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_SIZE_BYTES = 12
        const val TAG_SIZE_BITS = 128
    }
}
