package app.moneta.feature.budget.state

import app.moneta.core.model.money.Money

/** The expected-income block's verdict: [Covers] or [Short] with the amount [Short.left]. */
sealed interface ExpectedVerdict {
    /** Covers — the expected income is enough («Покрывает»). */
    data object Covers : ExpectedVerdict

    /** Short — the expected income is not enough («Не хватает»), by [left]. */
    data class Short(val left: Money) : ExpectedVerdict
}
