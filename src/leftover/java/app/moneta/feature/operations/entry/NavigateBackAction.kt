/*
 * Callback with no parameters that calls navigator.navigateBack each time it is invoked.
 */
package app.moneta.feature.operations.entry

import app.moneta.core.navigation.Navigator

private class NavigateBackAction(val navigator: Navigator) : Function0<Unit> {
    override fun invoke() {
        navigator.navigateBack()
    }
}
