/*
 * Registers the rates, calculator and history view models with Koin, filling their constructor
 * arguments by type with get().
 */
package app.moneta.feature.currency.di

import app.moneta.core.model.money.CurrencyCode
import app.moneta.feature.currency.calculator.CurrencyCalculatorViewModel
import app.moneta.feature.currency.history.CurrencyHistoryViewModel
import app.moneta.feature.currency.rates.CurrencyRatesViewModel

import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

/** DI-модуль валютной фичи: экраны курсов, калькулятора и истории курса. */
val currencyModule =
    module {
        viewModel { CurrencyRatesViewModel(get(), get(), get(), get()) }
        viewModel { CurrencyCalculatorViewModel(get(), get(), get(), get(), get(), get()) }
        // The currency code is not taken from the graph, so whoever requests this view model must
        // pass it as a parameter.
        viewModel { (currencyCode: CurrencyCode) ->
            CurrencyHistoryViewModel(
                currencyCode,
                get(),
                get(),
                get(),
            )
        }
    }
