/*
 * Last export time, or whether it is still loading or never happened.
 */
package app.moneta.feature.backup.settings

import kotlin.time.Instant

sealed interface LastExport {
    data object Loading : LastExport
    data object Never : LastExport
    data class At(val time: Instant) : LastExport
}
