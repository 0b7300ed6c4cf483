package app.moneta.feature.update

/** Write side of a destination file. */
public interface UpdateSink {
    public fun write(bytes: ByteArray, offset: Int, length: Int)

    public fun close()
}
