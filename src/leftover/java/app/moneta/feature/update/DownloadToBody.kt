/*
 * Streams a successful HTTP response body into a platform sink at the given path, hashing each
 * chunk and publishing Downloading progress through the controller as it goes. If opening or
 * writing the sink throws, the shared storageFailed flag is set before the error is rethrown. Each
 * progress transition applies only while isDownloading accepts this info and id.
 */
package app.moneta.feature.update

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.contentLength
import io.ktor.http.isSuccess
import io.ktor.utils.io.readAvailable
import kotlin.jvm.internal.Ref

private class DownloadToBody(
    private val info: UpdateInfo,
    private val controller: UpdateController,
    private val path: String,
    private val storageFailed: Ref.BooleanRef,
    private val hasher: Sha256Hasher,
    private val id: Int,
) {
    suspend operator fun invoke(response: HttpResponse) {
        check(response.status.isSuccess()) { "HTTP ${response.status.value}" }
        // A missing or non-positive Content-Length falls back to info.sizeBytes, which may itself
        // be null.
        val total = response.contentLength()?.takeIf { it > 0 } ?: info.sizeBytes
        val channel = response.bodyAsChannel()
        val buffer = ByteArray(64 * 1024)
        val sink = try {
            controller.platform.openSink(path)
        } catch (e: Exception) {
            storageFailed.element = true
            throw e
        }
        var downloaded = 0L
        var lastReported = 0L
        try {
            var read = channel.readAvailable(buffer, 0, buffer.size)
            // readAvailable returns -1 at the end of the body; a zero-byte read writes nothing.
            while (read >= 0) {
                if (read != 0) {
                    // Hash each chunk as it is written.
                    hasher.update(buffer, 0, read)
                    try {
                        sink.write(buffer, 0, read)
                    } catch (e: Exception) {
                        storageFailed.element = true
                        throw e
                    }
                    downloaded += read
                    // Report about every 1% of a known size, else every 100 KiB.
                    if (downloaded - lastReported >= maxOf(total?.let { it / 100 } ?: 102400L, 1L)) {
                        // With a total of 5,000,000 the step is 50,000 bytes; with a total under
                        // 100, the floor of 1 reports after every chunk.
                        controller.transition(
                            UpdateState.Downloading(info, downloaded, total),
                        ) { s -> controller.isDownloading(s, info, id) }
                        lastReported = downloaded
                    }
                }
                read = channel.readAvailable(buffer, 0, buffer.size)
            }
        } finally {
            // The sink is closed on every exit, including read or write errors.
            sink.close()
        }
    }
}
