/*
 * Re-reads zenmoney.json on every request, so edits apply without a restart, and answers with the
 * file's whole diff whatever the request body holds.
 */
package app.moneta.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The import service's diff endpoint (`POST /zenmoney/v8/diff/`): checks the Bearer token against
 * stubs/data/zenmoney.json and answers that file's full diff, stamped with the server's time.
 */
class ZenmoneyServer(private val dataDir: File) {
    fun register(server: HttpServer) {
        server.createContext("/zenmoney/v8/diff/") { ex ->
            val data = Json.parseToJsonElement(File(dataDir, "zenmoney.json").readText()).jsonObject
            val token = data.getValue("token").jsonPrimitive.content
            when {
                ex.requestMethod != "POST" -> ex.reply(405, "")
                ex.requestHeaders.getFirst("Authorization") != "Bearer $token" -> ex.reply(401, """{"error":"invalid_token"}""")
                else -> {
                    ex.requestText()
                    val diff = JsonObject(data.getValue("diff").jsonObject + ("serverTimestamp" to JsonPrimitive(System.currentTimeMillis() / 1000)))
                    ex.reply(200, diff.toString())
                }
            }
        }
    }
}
