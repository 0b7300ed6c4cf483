package app.moneta.feature.update

import app.moneta.core.model.common.AppUpdateRow
import app.moneta.core.model.common.AppUpdates

import kotlin.time.Clock

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.datetime.TimeZone

/**
 * [AppUpdates] over a running [UpdateController]. The shared row mirrors its state and last check
 * time, and a tap is forwarded to the controller.
 */
internal class ControllerAppUpdates(
    private val controller: UpdateController,
    private val platform: UpdatePlatform,
    private val clock: Clock,
    private val timeZone: () -> TimeZone,
) : AppUpdates {

    /**
     * Emits again when the state or last check time changes. Version name, clock and time zone are
     * read fresh on each emission but never trigger one.
     */
    override fun observeRow(): Flow<AppUpdateRow?> =
        combine(controller.state, controller.lastCheckAt) { state, lastCheckAt ->
            updateRow(state, lastCheckAt, platform.currentVersionName(), clock.now(), timeZone())
        }

    override fun onRowClick() = controller.onRowClick()
}
