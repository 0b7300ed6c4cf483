/*
 * Registers three currency screens in a navigation graph, all driven by one shared Navigator for
 * back and forward moves. The rates list leads either to the calculator or to a history screen for
 * one currency, which receives that currency's value through its route.
 */
package app.moneta.feature.currency.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import androidx.navigation.toRoute

import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.navigation.CurrenciesRoute
import app.moneta.core.navigation.CurrencyCalculatorRoute
import app.moneta.core.navigation.CurrencyRatesRoute
import app.moneta.core.navigation.Navigator
import app.moneta.feature.currency.calculator.CurrencyCalculatorScreen
import app.moneta.feature.currency.history.CurrencyHistoryScreen
import app.moneta.feature.currency.rates.CurrencyRatesScreen

/**
 * The navigator is captured by each callback lambda and only used when a screen fires one.
 */
fun NavGraphBuilder.currencyGraph(navigator: Navigator) {
    composable<CurrenciesRoute> {
        // Opening a currency pushes a history route built from the currency's raw value.
        CurrencyRatesScreen(
            onBack = { navigator.navigateBack() },
            onOpenCurrency = { navigator.navigateTo(CurrencyRatesRoute(it.value)) },
            onOpenCalculator = { navigator.navigateTo(CurrencyCalculatorRoute) },
        )
    }
    // The calculator route carries no arguments, so its back stack entry is never read.
    composable<CurrencyCalculatorRoute> {
        CurrencyCalculatorScreen(onBack = { navigator.navigateBack() })
    }
    // CurrencyRatesRoute opens the history screen. The route carries only the raw currency value
    // (see onOpenCurrency), so it is wrapped back into CurrencyCode here.
    composable<CurrencyRatesRoute> { entry ->
        val route = entry.toRoute<CurrencyRatesRoute>()
        // The history screen gets only back navigation and no way onward.
        CurrencyHistoryScreen(
            currency = CurrencyCode(route.currencyCode),
            onBack = { navigator.navigateBack() },
        )
    }
}
