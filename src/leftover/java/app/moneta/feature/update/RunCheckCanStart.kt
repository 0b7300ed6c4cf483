/*
 * Gates running a check on the controller's canStartCheck for the state.
 */
package app.moneta.feature.update

private class RunCheckCanStart(private val controller: UpdateController) : (UpdateState) -> Boolean {
    override fun invoke(state: UpdateState): Boolean = controller.canStartCheck(state)
}
