/*
 * Gates starting a download on the controller's canStartDownload for the current state.
 */
package app.moneta.feature.update

private class StartDownloadCanStart(private val controller: UpdateController) : (UpdateState) -> Boolean {
    override fun invoke(state: UpdateState): Boolean = controller.canStartDownload(state)
}
