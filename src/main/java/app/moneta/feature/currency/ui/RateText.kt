/*
 * Turns exchange rates, dates, rate sources and refresh, manual-edit and history outcomes into
 * Russian text for the currency screens. Date output joins its parts with a non-breaking space and
 * genitive month names, and refresh summaries reuse formatDate for the official rate's date.
 * Refresh outcomes become a StatusText whose error flag drives how the message is shown.
 */
package app.moneta.feature.currency.ui

import app.moneta.core.designsystem.format.roundedParts
import app.moneta.core.model.rate.RateSource
import app.moneta.core.rates.RefreshResult
import app.moneta.feature.currency.history.HistoryNotice
import app.moneta.feature.currency.history.ManualRateError
import app.moneta.feature.currency.rates.RefreshStatus
import kotlinx.datetime.LocalDate

/**
 * Joining day, month and year with this keeps a date from being split across a line wrap.
 */
private const val NBSP = '\u00A0'

/**
 * The same rate as editable plain text — no thousands grouping, just a comma
 * decimal separator with trailing zeros trimmed.
 */
fun formatRateInput(rate: Long): String {
    val (intPart, frac) = roundedParts(rate)
    // An empty fractional part yields the bare integer, so a whole rate never ends in a dangling
    // comma.
    return if (frac.isEmpty()) intPart else "$intPart,$frac"
}

/**
 * Indexed by Month ordinal, so the order must stay January through December; genitive forms are
 * used because they follow a day number.
 */
private val MONTHS_GENITIVE =
    listOf(
        "января", "февраля", "марта", "апреля", "мая", "июня",
        "июля", "августа", "сентября", "октября", "ноября", "декабря",
    )

/** «13 октября» for the current year, «13 октября 2025» for others. */
fun formatDate(
    date: LocalDate,
    today: LocalDate,
): String {
    // The ordinal is zero-based, so October (ordinal 9) picks "октября" and day 13 gives "13
    // октября".
    val base = "${date.day}$NBSP${MONTHS_GENITIVE[date.month.ordinal]}"
    // The year is appended only when it differs from today's year, so a date from last year reads
    // "13 октября" plus its year.
    return if (date.year == today.year) base else "$base$NBSP${date.year}"
}

/** The label naming where a rate came from. */
fun sourceLabel(
    source: RateSource,
    long: Boolean = false,
): String =
    when (source) {
        RateSource.CBA -> "ЦБ Армении"
        // The long flag changes only the MARKET label, adding that the market rate will be
        // replaced by the official one.
        RateSource.MARKET -> if (long) "рыночный, заменится официальным" else "рыночный"
        RateSource.MANUAL -> "изменён вручную"
    }

/** The result of one refresh in words. */
fun refreshStatusText(
    status: RefreshStatus,
    today: LocalDate,
): StatusText =
    when (status) {
        RefreshStatus.Idle ->
            StatusText("Курсы загружаются при запуске приложения", isError = false)

        RefreshStatus.InProgress ->
            StatusText("Загружаем курсы…", isError = false)

        is RefreshStatus.Finished ->
            when (val result = status.result) {
                is RefreshResult.NothingToTrack ->
                    StatusText("Счетов в другой валюте нет — курсы не нужны", isError = false)

                is RefreshResult.Failed ->
                    StatusText(
                        "Не удалось загрузить курсы. Проверьте интернет и повторите",
                        isError = true,
                    )

                is RefreshResult.UpToDate ->
                    StatusText("Курсы на сегодня уже загружены", isError = false)

                is RefreshResult.Updated -> {
                    val parts = mutableListOf<String>()
                    // A date is shown only when official rates were actually received, so a date
                    // with an empty official list adds nothing.
                    result.officialDate?.takeIf { result.official.isNotEmpty() }?.let { date ->
                        parts += "Официальный курс на ${formatDate(date, today)}"
                    }
                    if (result.officialError != null) parts += "ЦБ Армении не ответил"
                    if (result.market.isNotEmpty()) {
                        parts += "рыночный: " + result.market.joinToString { it.value }
                    }
                    if (result.missing.isNotEmpty()) {
                        parts += "нет курса: " + result.missing.joinToString { it.value }
                    }
                    // Only missing rates make this an error; an unanswered official source with
                    // market fallback is not one. Parts are joined with " · ", and if none applies
                    // the text is empty.
                    StatusText(parts.joinToString(" · "), isError = result.missing.isNotEmpty())
                }
            }
    }

/** A [ManualRateError] in words. */
fun manualRateErrorText(error: ManualRateError): String =
    when (error) {
        ManualRateError.NOT_A_NUMBER -> "Введите число, например 400,12"
        ManualRateError.NOT_POSITIVE -> "Курс должен быть больше нуля"
        ManualRateError.FUTURE_DATE -> "Курс на будущую дату задать нельзя"
    }

/** The words for a [HistoryNotice]. */
fun historyNoticeText(notice: HistoryNotice): String =
    when (notice) {
        HistoryNotice.SAVE_FAILED -> "Не удалось сохранить курс. Попробуйте ещё раз"
        HistoryNotice.CLEAR_FAILED -> "Не удалось вернуть официальный курс. Попробуйте ещё раз"
        HistoryNotice.OFFICIAL_NOT_LOADED ->
            "Ручной курс убран, но официальный не загрузился. Он подтянется при следующем обновлении"
    }
