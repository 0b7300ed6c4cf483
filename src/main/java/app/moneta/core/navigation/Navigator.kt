package app.moneta.core.navigation

/**
 * Abstraction de navigation permettant de déclencher une navigation vers une route
 * ou un retour en arrière.
 */
interface Navigator {
    /**
     * Accepts any Route, so screens depend on this interface, not on a navigation controller.
     */
    fun navigateTo(route: Route)
    fun navigateBack()
}
