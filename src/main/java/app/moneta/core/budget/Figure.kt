package app.moneta.core.budget

import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.Money
import app.moneta.core.model.money.sum

/**
 * A sum of [lines]' amounts in one currency — exactly the lines added, so the lines always
 * add up to the figure.
 */
data class Figure(val total: Money, val lines: List<BreakdownLine>) {

    companion object {

        /**
         * The currency is passed explicitly, so the total has one even when [lines] is empty.
         */
        fun of(currency: CurrencyCode, lines: List<BreakdownLine>): Figure =
            Figure(lines.map { it.amount }.sum(currency), lines)
    }
}
