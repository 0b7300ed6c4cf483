package app.moneta.feature.sync

import app.moneta.core.designsystem.format.RuDates
import app.moneta.core.designsystem.format.ruPlural
import app.moneta.core.model.common.RowTone
import app.moneta.core.model.common.SyncSummaryLine
import app.moneta.core.model.common.httpsJoinLink
import app.moneta.core.model.common.siteAddress
import app.moneta.sync.client.api.SyncApiException
import app.moneta.sync.client.api.SyncNetworkException
import app.moneta.sync.client.engine.SyncProblem
import app.moneta.sync.client.engine.SyncStatus
import java.util.Locale
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/** Shown when the server can't be reached at all. */
const val NO_CONNECTION = "Нет связи с сервером. Проверьте адрес и интернет"

/** User-facing text for a failed sync call. */
fun syncErrorText(error: Throwable, action: SyncAction): String = when (error) {
    is SyncNetworkException -> NO_CONNECTION
    is SyncApiException -> apiErrorText(error.status, error.error, action)
    else -> "Что-то пошло не так. Попробуйте ещё раз"
}

fun apiErrorText(status: Int, error: String?, action: SyncAction): String = when {
    error == "invite_invalid" -> "Код недействителен или истёк"
    error == "forbidden" && action == SyncAction.Create -> "Неверный секрет сервера"
    error == "forbidden" -> "Это может сделать только владелец семьи"
    error == "bootstrap_disabled" -> "На этом сервере нельзя создать семью"
    error == "last_owner_device" && action == SyncAction.Leave -> "Это последнее устройство владельца — выйти из семьи нельзя"
    error == "last_owner_device" -> "Нельзя отозвать последнее устройство владельца"
    error == "rate_limited" || status == 429 -> "Слишком много попыток. Попробуйте позже"
    error == "unsupported_version" || status == 426 -> "Обновите приложение"
    error == "unauthorized" || error == "device_revoked" || status == 401 ->
        "Устройство отключено от семьи"
    error == "bad_request" -> "Сервер не принял данные. Проверьте поля"
    error == "not_found" || status == 404 -> "Сервер не нашёл адрес. Проверьте адрес сервера"
    else -> "Ошибка сервера ($status)"
}

/** Text for a sync problem; server problems share [apiErrorText]'s wording. */
fun problemText(problem: SyncProblem): String = when (problem) {
    is SyncProblem.Network -> "Нет связи с сервером — повторю позже"
    is SyncProblem.Server -> apiErrorText(problem.status, problem.error, SyncAction.Sync)
    is SyncProblem.Skipped ->
        "Не удалось применить ${problem.count} ${ruPlural(problem.count, "", "", "")} с сервера"
    is SyncProblem.Failure ->
        if (problem.message.isNullOrBlank()) "Ошибка синхронизации — повторю позже"
        else "Ошибка синхронизации: ${problem.message}"
}

/** How many pushed changes the server rejected. */
fun rejectedText(rejected: Long): String =
    "Сервер отклонил $rejected ${ruPlural(rejected.toPluralInt(), "", "", "")}"

/** When the last sync happened, plus the outbox depth if non-zero; empty while a sync is running. */
fun statusLine(running: Boolean, lastSyncAt: Long?, pending: Long, now: Instant, timeZone: TimeZone): String {
    if (running) return ""
    val synced = if (lastSyncAt == null) "Ещё не синхронизировалось"
    else "Синхронизировано ${momentText(lastSyncAt, now, timeZone)}"
    return if (pending <= 0) synced
    else "$synced · в очереди $pending ${ruPlural(pending.toPluralInt(), "", "", "")}"
}

/**
 * Humanized moment for sync timestamps: "только что" / "N мин назад" under an hour, otherwise a
 * day prefix followed by the hh:mm time. Calendar decisions are made in the device zone ([timeZone]).
 */
fun momentText(epochMillis: Long, now: Instant, timeZone: TimeZone): String {
    val instant = Instant.fromEpochMilliseconds(epochMillis)
    val minutesAgo = (now - instant).inWholeMinutes
    if (minutesAgo in 0..0) return "только что"
    if (minutesAgo in 1..59) return "$minutesAgo мин назад"
    val instantLocal = instant.toLocalDateTime(timeZone)
    val today = now.toLocalDateTime(timeZone).date
    val timeText = "${instantLocal.hour.toString().padStart(2, '0')}:${instantLocal.minute.toString().padStart(2, '0')}"
    val daysAgo = today.toEpochDays() - instantLocal.date.toEpochDays()
    val dayText = when {
        daysAgo == 0L -> ""
        daysAgo == 1L -> ""
        instantLocal.year == today.year -> RuDates.dayMonth(instantLocal.date)
        else -> "${RuDates.dayMonth(instantLocal.date)} ${instantLocal.year}"
    }
    return "$dayText$timeText"
}

/** The line under a device's name; revoked devices get none. */
fun deviceSubtitle(device: DeviceUi, now: Instant, timeZone: TimeZone): String = when {
    device.revoked -> ""
    device.isCurrent -> "это устройство"
    device.lastSeenAt != null -> "был в сети ${momentText(device.lastSeenAt, now, timeZone)}"
    else -> "ещё не подключалось"
}

/**
 * The readable form of a normalized 8-symbol code: "ABCD-EFGH". Anything else passes through
 * unchanged, so it is safe for any string.
 */
fun formatInviteCode(code: String): String =
    if (code.length == 8) "${code.take(4)}-${code.drop(4)}" else code

/**
 * The normalized code for any human spelling — "abcd-efgh", "ABCD EFGH", "abcd efgh": only letters
 * and digits are kept, upper-cased.
 */
fun normalizeInviteCode(input: String): String =
    input.filter(Char::isLetterOrDigit).uppercase(Locale.ROOT)

/**
 * The invite link. A known [server] gives the app's own scheme with that server; otherwise the
 * built-in site address gives an https link; with neither, the bare app-scheme link.
 */
fun inviteLink(server: String?, code: String, builtIn: String? = null): String {
    val prod = builtIn?.let(::siteAddress)
    return when {
        !server.isNullOrBlank() -> "moneta://join?server=$server&code=$code"
        prod != null -> httpsJoinLink(prod, code)
        else -> "moneta://join?code=$code"
    }
}

/** The expiry day and hh:mm time, in the device [timeZone]. */
private fun expiryMoment(expiresAt: Long, now: Instant, timeZone: TimeZone): String {
    val moment = Instant.fromEpochMilliseconds(expiresAt).toLocalDateTime(timeZone)
    val today = now.toLocalDateTime(timeZone).date
    val timeText = "${moment.hour.toString().padStart(2, '0')}:${moment.minute.toString().padStart(2, '0')}"
    val daysAhead = moment.date.toEpochDays() - today.toEpochDays()
    val dayText = when (daysAhead) {
        0L -> ""
        1L -> ""
        else -> RuDates.dayMonth(moment.date)
    }
    return "$dayText, $timeText"
}

/** The invite's expiry line — see [expiryMoment] for the shape. */
fun inviteExpiryText(expiresAt: Long, now: Instant, timeZone: TimeZone): String =
    "Действует до ${expiryMoment(expiresAt, now, timeZone)}"

/** The share sheet's text: the link, the code for manual entry and the expiry. */
fun inviteShareText(code: String, link: String, expiresAt: Long, now: Instant, timeZone: TimeZone): String =
    buildString {
        append("Приглашение в семью moneta.")
        append(" Откройте ссылку на телефоне: ")
        append(link)
        append("  Или введите код вручную: ")
        append(formatInviteCode(code))
        append(". Действует до ${expiryMoment(expiresAt, now, timeZone)}.")
    }

/** The trimmed address, or null when nothing is left. */
private fun normalizeServer(url: String?): String? = url?.trim()?.trimEnd(*charArrayOf())?.takeIf(String::isNotEmpty)

/**
 * Whether the server field starts expanded: always in builds without a built-in server, otherwise
 * only when a different address is saved.
 */
fun serverFieldExpanded(saved: String?, builtIn: String?): Boolean {
    val savedNorm = normalizeServer(saved)
    val builtInNorm = normalizeServer(builtIn)
    return builtInNorm == null || (savedNorm != null && savedNorm != builtInNorm)
}

/** A plain address for display, without the scheme. */
fun serverHost(url: String): String =
    url.trim().removePrefix("https://").removePrefix("http://").trimEnd(*charArrayOf())

/** The settings row's summary — see [SyncSummaryLine]; null while sync is not connected. */
fun settingsLine(status: SyncStatus, now: Instant, timeZone: TimeZone): SyncSummaryLine? = when (status) {
    SyncStatus.NotConnected -> null
    SyncStatus.Revoked -> SyncSummaryLine("Устройство отключено от семьи", "link_off", RowTone.Error)
    SyncStatus.Outdated -> SyncSummaryLine("Обновите приложение", "system_update", RowTone.Error)
    is SyncStatus.Connected -> {
        val problem = status.problem
        when {
            problem != null -> SyncSummaryLine(problemText(problem), "cloud_off", RowTone.Error)
            status.running -> SyncSummaryLine(familyLine(status.familyName, ""), "sync", RowTone.Normal)
            status.pending > 0 ->
                SyncSummaryLine(familyLine(status.familyName, "в очереди ${status.pending}"), "cloud_upload", RowTone.Normal)
            else -> SyncSummaryLine(
                familyLine(status.familyName, status.lastSyncAt?.let { momentText(it, now, timeZone) } ?: "ещё не синхронизировалось"),
                "cloud_done",
                RowTone.Normal,
            )
        }
    }
}

/** The family name followed by [rest] when the family has a name, else [rest] with its first letter upper-cased. */
private fun familyLine(familyName: String?, rest: String): String =
    if (familyName.isNullOrBlank()) rest.replaceFirstChar { it.uppercase() } else "$familyName$rest"

/** Keeps the last two digits, which is all the plural choice needs. */
private fun Long.toPluralInt(): Int = (this % 100).toInt()
