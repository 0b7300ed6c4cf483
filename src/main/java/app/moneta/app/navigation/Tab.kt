package app.moneta.app.navigation

import app.moneta.core.designsystem.component.NavItem
import app.moneta.core.navigation.Route

/** Нижний таб и его корневой маршрут. */
class Tab(val item: NavItem, val route: Route)
