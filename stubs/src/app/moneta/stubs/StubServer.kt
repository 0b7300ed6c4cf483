package app.moneta.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.Executors

/**
 * Small working replacement of the outside servers the app calls, for runs on this machine
 * (127.0.0.1): the rate sources, the import service, the family sync server and its update feed.
 * Each part serves the data files in stubs/data in the shapes the app's own clients read.
 * The app reaches it through the `moneta.stubs` system property (the rate sources and the import
 * service) or through the sync server address a user types.
 */
class StubServer(dataDir: File = File("stubs/data"), port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** The address to hand the app, e.g. `http://127.0.0.1:8080`. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.executor = Executors.newCachedThreadPool()
        RateServers(dataDir).register(server)
        ZenmoneyServer(dataDir).register(server)
        SyncServer(dataDir).register(server)
    }

    fun start(): StubServer = apply { server.start() }

    fun stop() = server.stop(0)
}

/** Answers [exchange] with [body] and [status]. */
internal fun HttpExchange.reply(status: Int, body: String, contentType: String = "application/json; charset=utf-8") {
    val bytes = body.toByteArray(Charsets.UTF_8)
    responseHeaders.set("Content-Type", contentType)
    sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) responseBody.use { it.write(bytes) } else close()
}

internal fun HttpExchange.requestText(): String = requestBody.use { it.readBytes().toString(Charsets.UTF_8) }

/** Starts the stubs on the port given as the first argument (8080 by default) until killed. */
fun main(args: Array<String>) {
    val stubs = StubServer(port = args.firstOrNull()?.toInt() ?: 8080).start()
    println("Stubs serving at ${stubs.url}")
    Thread.currentThread().join()
}
