/*
 * Builds Russian display strings for the backup settings screen: dates of backups, imports and
 * rate updates, counts with the right plural forms, currency labels and theme names. The import
 * and rate subtitles pass their non-null instants to formatBackupDate, and categoriesSubtitle uses
 * pluralRu. The caller supplies the time zone and today's date, so every function is a pure
 * mapping from its arguments.
 */
package app.moneta.feature.backup.ui.format

import app.moneta.core.designsystem.format.currencySymbol
import app.moneta.core.model.money.CurrencyCode
import app.moneta.feature.backup.settings.ThemeMode
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Indexed by Month.ordinal, so it must keep exactly twelve entries in calendar order, starting
 * with January.
 */
private val monthsGenitive = listOf(
    "января",
    "февраля",
    "марта",
    "апреля",
    "мая",
    "июня",
    "июля",
    "августа",
    "сентября",
    "октября",
    "ноября",
    "декабря",
)

/**
 * The year is omitted only when it matches today's year. For 5 March 2024 at 09:07, a today in
 * 2024 gives "5 марта, 09:07" and a today in 2025 gives "5 марта 2024, 09:07". Hours and minutes
 * are zero-padded, but the day is not.
 */
internal fun formatBackupDate(instant: Instant, timeZone: TimeZone, today: LocalDate): String {
    val date = instant.toLocalDateTime(timeZone)
    val month = monthsGenitive[date.month.ordinal]
    val year = if (date.year == today.year) "" else " ${date.year}"
    val hour = date.hour.toString().padStart(2, '0')
    val minute = date.minute.toString().padStart(2, '0')
    return "${date.day} $month$year, $hour:$minute"
}

/**
 * The 11–14 check on the last two digits comes first, so 11 and 12 take the many form, while 21
 * takes the one form and 22 takes the few form. Zero and every negative count fall through to the
 * many form, because Kotlin remainders keep the sign.
 */
internal fun pluralRu(count: Int, one: String, few: String, many: String): String {
    val mod100 = count % 100
    val mod10 = count % 10
    return when {
        mod100 in 11..14 -> many
        mod10 == 1 -> one
        mod10 in 2..4 -> few
        else -> many
    }
}

internal fun categoriesSubtitle(categoryCount: Int, tagCount: Int): String {
    val categories = "$categoryCount " + pluralRu(
        categoryCount,
        "категория",
        "категории",
        "категорий",
    )
    val tags = "$tagCount " + pluralRu(tagCount, "метка", "метки", "меток")
    return "$categories · $tags"
}

/**
 * The symbol is prefixed only when currencySymbol returns something other than the code, so a
 * currency without a distinct symbol shows its code once.
 */
internal fun currencyLabel(currency: CurrencyCode): String {
    val symbol = currencySymbol(currency)
    return if (symbol == currency.value) currency.value else "$symbol ${currency.value}"
}

internal fun importSubtitle(lastImportAt: Instant?, timeZone: TimeZone, today: LocalDate): String =
    if (lastImportAt == null) {
        "ещё не было"
    } else {
        "последний — ${formatBackupDate(lastImportAt, timeZone, today)}"
    }

internal fun ratesSubtitle(updatedAt: Instant?, timeZone: TimeZone, today: LocalDate): String =
    if (updatedAt == null) {
        "ЦБ Армении · раз в день"
    } else {
        "ЦБ Армении · обновлено ${formatBackupDate(updatedAt, timeZone, today)}"
    }

internal fun themeModeLabel(mode: ThemeMode): String = when (mode) {
    ThemeMode.System -> "как в системе"
    ThemeMode.Light -> "светлая"
    ThemeMode.Dark -> "тёмная"
}
