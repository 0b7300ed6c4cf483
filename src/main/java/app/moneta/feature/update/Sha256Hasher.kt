package app.moneta.feature.update

import java.security.MessageDigest

/** Incremental SHA-256 that yields a lowercase hex digest. */
internal class Sha256Hasher {
    private val digest = MessageDigest.getInstance("SHA-256")
    fun update(bytes: ByteArray, offset: Int, length: Int) = digest.update(bytes, offset, length)
    /**
     * digest() resets the hasher, so a second call returns the empty-input hash.
     */
    fun digestHex(): String = digest.digest().joinToString("") { "%02x".format(it) }
}
