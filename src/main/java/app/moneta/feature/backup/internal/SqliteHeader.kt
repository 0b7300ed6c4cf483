package app.moneta.feature.backup.internal

/** The 100-byte SQLite file header, parsed as big-endian 32-bit fields at fixed offsets. */
internal data class SqliteHeader(
  val userVersion: Long,
  val applicationId: Int,
) {
  companion object {
    const val SIZE = 100

    // The exact 16-byte magic opening every SQLite 3 database file.
    private const val MAGIC = "SQLite format 3\u0000"
    private const val USER_VERSION_OFFSET = 60
    private const val APPLICATION_ID_OFFSET = 68

    /** Parses [bytes], or returns null when they are not an SQLite 3 database file at all. */
    fun parse(bytes: ByteArray): SqliteHeader? {
      if (bytes.size < SIZE) return null
      // MAGIC is ASCII plus a trailing NUL, so each char code fits one byte.
      MAGIC.forEachIndexed { index, char ->
        if (bytes[index] != char.code.toByte()) return null
      }
      return SqliteHeader(
        userVersion = bytes.bigEndianInt(USER_VERSION_OFFSET).toLong() and 0xFFFFFFFFL,
        applicationId = bytes.bigEndianInt(APPLICATION_ID_OFFSET),
      )
    }

    /**
     * Masking with 0xFF stops sign extension. Without it, byte 0x80 would become -128 and set all
     * the high bits.
     */
    private fun ByteArray.bigEndianInt(offset: Int): Int =
      ((this[offset].toInt() and 0xFF) shl 24) or
        ((this[offset + 1].toInt() and 0xFF) shl 16) or
        ((this[offset + 2].toInt() and 0xFF) shl 8) or
        (this[offset + 3].toInt() and 0xFF)
  }
}
