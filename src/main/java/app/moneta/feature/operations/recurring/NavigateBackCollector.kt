package app.moneta.feature.operations.recurring

import app.moneta.core.navigation.Navigator
import kotlinx.coroutines.flow.FlowCollector

/**
 * Тривиальный коллектор «закрыть экран»: на каждый сигнал `closed` вызывает [Navigator.navigateBack].
 */
private class NavigateBackCollector(
    private val navigator: Navigator,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Calls navigateBack once per signal, so repeated signals navigate back repeatedly.
        navigator.navigateBack()
    }
}
