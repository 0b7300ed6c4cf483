package app.moneta.core.model.common

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

// Source of the app-update row; None emits no row and ignores clicks.
interface AppUpdates {
    /** Stream of the row; null when there is no row to show. */
    fun observeRow(): Flow<AppUpdateRow?>

    /** Called on every tap of the row. */
    fun onRowClick()

    companion object {
        // Fallback with no update source: the row flow emits a single null and then completes.
        val None: AppUpdates = object : AppUpdates {
            override fun observeRow(): Flow<AppUpdateRow?> = flowOf(null)
            override fun onRowClick() = Unit
        }
    }
}
