package app.moneta.imports.zenmoney.dto

import kotlinx.serialization.json.Json

/**
 * Parses a ZenMoney `diff`. Unknown keys are ignored; lenient parsing is off.
 */
object ZenmoneyDiffParser {
    private val json = Json {
        ignoreUnknownKeys = true
        // Strict mode: input that is not well-formed JSON, such as unquoted keys or values,
        // throws.
        isLenient = false
    }

    /** Decodes the given JSON text into a [ZenmoneyDiff]. */
    fun parse(text: String): ZenmoneyDiff = json.decodeFromString(ZenmoneyDiff.serializer(), text)
}
