package app.moneta.app.navigation

import app.moneta.core.navigation.Route

/**
 * Состояние гашения «тот же маршрут → та же вершина back stack'а» (см. [NavControllerNavigator]).
 */
internal class RepeatNavigationGuard {
    /**
     * Only the last route is kept, so going A, then B, then A again is allowed. A null top id
     * never blocks.
     */
    private var lastRoute: Route? = null
    /**
     * For example, a tap opens entry "e1". A second tap while "e1" is on top is dropped. After a
     * pop, the top id differs and the tap passes.
     */
    private var openedEntryId: String? = null

    /**
     * @param topEntryId id записи на вершине back stack'а перед навигацией, либо null для пустого хоста.
     */
    fun allows(route: Route, topEntryId: String?): Boolean =
        !(route == lastRoute && topEntryId != null && topEntryId == openedEntryId)

    /** Запоминает открытый маршрут и id записи, оказавшейся после этого на вершине back stack'а. */
    fun remember(route: Route, openedEntryId: String?) {
        lastRoute = route
        this.openedEntryId = openedEntryId
    }
}
