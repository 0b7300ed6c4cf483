package app.moneta.core.rates

import app.moneta.core.model.common.AppCalendar
import app.moneta.core.model.money.CurrencyCode
import kotlin.time.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn

/**
 * This holds the anchor currency and the zone that decides which calendar day counts as today.
 */
object RatesCalendar {

    /** The anchor currency; conversions out of or into it need no rate. */
    val AMD = CurrencyCode("AMD")

    /** The zone the rates calendar is read in. */
    val yerevan: TimeZone = AppCalendar.timeZone

    /** The first date of the official rate history. */
    val OFFICIAL_HISTORY_START: LocalDate = LocalDate(2000, 1, 11)

    /** Today's date on the rates calendar. */
    fun today(clock: Clock): LocalDate = clock.todayIn(yerevan)
}
