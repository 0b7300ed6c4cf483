package app.moneta.feature.analytics.navigation

import app.moneta.core.navigation.Route

/**
 * Контракт исходящей навигации фичи аналитики: два действия — «назад» и «открыть маршрут».
 */
class ReportNav(
    /** «Назад»: закрыть текущий экран. */
    val back: () -> Unit,
    /** Открыть [Route]. */
    val open: (Route) -> Unit,
)
