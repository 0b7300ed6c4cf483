package app.moneta.sync.client.codec

/** Metadata written together with a synced row. */
data class RowMeta(
    val createdAt: Long,
    val updatedAt: Long,
    val authorId: String,
)
