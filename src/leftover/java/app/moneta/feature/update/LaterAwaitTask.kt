/*
 * Records a nudge for the given version at the current time, then clears awaiting permission.
 */
package app.moneta.feature.update

private class LaterAwaitTask(private val info: UpdateInfo?, private val controller: UpdateController) {
    suspend operator fun invoke() {
        info?.let { controller.store.setNudge(UpdateNudge(it.versionCode, controller.nowMillis())) }
        controller.store.setAwaitingPermission(null)
    }
}
