package app.moneta.feature.update

/** Read side of a staged file. */
public interface UpdateSource {
    public fun read(buffer: ByteArray): Int

    public fun close()
}
