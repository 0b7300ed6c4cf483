/*
 * Flow collector that asks the Navigator to navigate back once for every Unit it receives.
 */
package app.moneta.feature.accounts.card

import app.moneta.core.navigation.Navigator
import kotlinx.coroutines.flow.FlowCollector

internal class NavigateBackCollector(private val navigator: Navigator) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        navigator.navigateBack()
    }
}
