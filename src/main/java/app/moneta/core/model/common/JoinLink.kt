package app.moneta.core.model.common

/**
 * A pending family-join request: an optional [server] address and the join [code].
 */
data class JoinLink(val server: String?, val code: String)

/**
 * Prefix of the vendor join link, `moneta://join?server=…&code=…`. From a sync URL the
 * sign-in page's address can only be *guessed* — [siteAddress] reverses the
 * `sync.<domain>` ↔ `<domain>` host convention.
 */
private const val JOIN_PREFIX = "moneta://join"

/** The site an `https://sync.<domain>` sync address serves the sign-in page from, or
 *  null when the host cannot be it (a self-hosted address under another host, or not
 *  https). */
public fun siteAddress(serverUrl: String): String? {
    val url = serverUrl.trim()
    if (!url.startsWith("https://", ignoreCase = true)) return null
    val host = url.substring("https://".length)
        .substringBefore('/').substringBefore(':').lowercase()
    return if (host.startsWith("sync.") && host.length > "sync.".length)
        "https://" + host.removePrefix("sync.") else null
}

/** The `https://` join link a sign-in page (and other browser pages) understand. */
public fun httpsJoinLink(site: String, code: String): String =
    site.trimEnd('/') + "/join?c=" + code

/** The exact length of a valid invite code. */
private const val INVITE_CODE_LENGTH = 8

/**
 * Parses an invite URL — the `moneta://join?server=…&code=…` vendor link or the
 * `https://<site>/join?…` web form — into the sign-in details, null on anything else.
 * The code is reduced to letters and digits, upper-cased and must have the exact
 * invite-code length. Only the vendor link's `server` parameter is taken as the
 * family's server.
 */
public fun parseJoinLink(raw: String): JoinLink? {
    val link = raw.trim()
    // Both forms carry identical parameters; reduce either to the query string after '?'.
    val query = when {
        link.startsWith(JOIN_PREFIX, ignoreCase = true) -> {
            val rest = link.substring(JOIN_PREFIX.length)
            if (!rest.startsWith("?")) return null
            rest.substring(1)
        }
        link.startsWith("https://", ignoreCase = true) -> {
            // https://<host>/join?… — the host must be skipped before the path is trusted.
            val afterScheme = link.substring("https://".length)
            val pathStart = afterScheme.indexOf('/')
            val path = if (pathStart < 0) "" else afterScheme.substring(pathStart)
            if (!path.startsWith("/join?")) return null
            path.substring("/join?".length)
        }
        else -> return null
    }
    val params = query.substringBefore('#').split('&')
        .mapNotNull { pair ->
            val eq = pair.indexOf('=')
            if (eq <= 0) null else pair.substring(0, eq) to percentDecode(pair.substring(eq + 1))
        }
        .toMap()
    // The code may be spelled "code" or "c".
    val inviteCode = params["code"] ?: params["c"]
        ?: return null
    val code = inviteCode
        .filter(Char::isLetterOrDigit).uppercase()
        .takeIf { it.length == INVITE_CODE_LENGTH } ?: return null
    // The vendor link may carry where the family's server lives. A carried value that
    // is neither an https nor an http address is refused like a malformed link.
    val claimed: String? = if (!link.startsWith(JOIN_PREFIX, ignoreCase = true)) null
        else params["server"]?.trim()?.trimEnd('/')?.takeIf(String::isNotEmpty)
    if (claimed != null &&
        !claimed.startsWith("https://", ignoreCase = true) &&
        !claimed.startsWith("http://", ignoreCase = true)
    ) return null
    return JoinLink(claimed, code)
}

/** `%XX` decoding for the query values. Invalid escapes are kept literal. UTF-8
 *  continuation bytes must be collected before decoding, or `Ã©` instead of `é` appears. */
private fun percentDecode(value: String): String {
    if ('%' !in value) return value
    val bytes = mutableListOf<Byte>()
    var i = 0
    while (i < value.length) {
        when (value[i]) {
            '%' -> {
                val hex = if (i + 2 < value.length) value.substring(i + 1, i + 3).toIntOrNull(16) else null
                if (hex != null) { bytes.add(hex.toByte()); i += 3 }
                else { bytes.addAll(value[i].toString().encodeToByteArray().toList()); i++ }
            }
            else -> { bytes.addAll(value[i].toString().encodeToByteArray().toList()); i++ }
        }
    }
    return bytes.toByteArray().decodeToString()
}
