/*
 * Lets a check begin only when the controller's canStartCheck accepts the state.
 */
package app.moneta.feature.update

private class CheckNowCanStart(private val controller: UpdateController) : (UpdateState) -> Boolean {
    override fun invoke(state: UpdateState): Boolean = controller.canStartCheck(state)
}
