package app.moneta.core.model.common

/** Hex digits for percent-encoding. */
private const val HEX = "0123456789ABCDEF"

/**
 * The in-app issue form.
 */
public interface ProblemReports {
    /** Whether the build wires an issue form at all. */
    public suspend fun isAvailable(): Boolean

    /** The issue form's address, or null when none is known. */
    public suspend fun formUrl(): String?

    /** This installed app's own identity, or null when it is not known. */
    public suspend fun identity(): String?

    /** Approves a sign-in request by its code. */
    public suspend fun approveSignIn(code: String): SignInResult

    public companion object {
        public val None: ProblemReports = object : ProblemReports {
            override suspend fun isAvailable(): Boolean = false

            override suspend fun approveSignIn(code: String): SignInResult =
                SignInResult.NotInFamily

            override suspend fun formUrl(): String? = null

            override suspend fun identity(): String? = null
        }
    }
}

/** The issue form served next to a `sync.<domain>` server, the local one for a
 *  localhost or host-less address, and null otherwise. */
public fun issueFormAddress(serverUrl: String): String? {
    val host = serverUrl.trim().substringAfter("://", "")
        .substringBefore('/').substringBefore(':').lowercase()
    if (host.startsWith("sync.") && host.length > "sync.".length)
        return "https://issue." + host.removePrefix("sync.") + "/"
    if (host != "localhost" && host != "") return null
    return "http://issue.localhost/"
}

/** [base] with the non-blank [token] and [version] appended as a `#` fragment. */
public fun issueFormUrl(base: String, token: String?, version: String?): String {
    val parts = listOfNotNull(
        token?.takeUnless(String::isBlank)?.let { "" + percentEncode(it) },
        version?.takeUnless(String::isBlank)?.let { "" + percentEncode(it) },
    )
    if (parts.isEmpty()) return base
    return base + "#" + parts.joinToString("&")
}

/** UTF-8 percent-encoding; ASCII letters and digits stay literal. */
private fun percentEncode(text: String): String {
    val builder = StringBuilder()
    for (b in text.encodeToByteArray()) {
        val i = b.toInt() and 0xff
        val c = i.toChar()
        if (i < 128 && (c.isLetterOrDigit() || c in "")) {
            builder.append(c)
        } else {
            builder.append('%').append(HEX[i shr 4]).append(HEX[b.toInt() and 0xf])
        }
    }
    return builder.toString()
}
