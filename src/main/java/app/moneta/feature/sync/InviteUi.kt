package app.moneta.feature.sync

/**
 * Созданное приглашение: [code] — код приглашения, [expiresAt] — окончание
 * срока, [link] — ссылка на приглашение.
 */
data class InviteUi(
    val code: String,
    val expiresAt: Long,
    val link: String,
)
