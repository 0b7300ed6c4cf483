package app.moneta.core.analytics.report

import app.moneta.core.model.money.Money

import kotlinx.datetime.LocalDate

/** Изменение суммы относительно предыдущего повторения. */
data class PriceChange(
    val previous: Money,
    val current: Money,
    val ratio: Double,
    val since: LocalDate,
)
