package app.moneta.core.model.common

import kotlinx.datetime.TimeZone

/** The single named time zone used for calendar dates. */
object AppCalendar {
    /**
     * All calendar dates are computed in this fixed zone, not the device's zone.
     */
    val timeZone: TimeZone = TimeZone.of("Asia/Yerevan")
}
