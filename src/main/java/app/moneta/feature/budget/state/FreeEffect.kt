package app.moneta.feature.budget.state

import app.moneta.core.model.money.Money

/** How the amount being entered changes Free: the position [before] and [after] it. */
sealed interface FreeEffect {
    /**
     * Every variant must supply before and after, so callers can read both positions without
     * matching on the variant.
     */
    val before: Money
    val after: Money

    /** Unchanged — Free stays as it is; [after] is [before]. */
    data class Unchanged(override val before: Money) : FreeEffect {
        /**
         * after is a getter on before rather than a stored field, so it always equals before,
         * including after copy(before = ...).
         */
        override val after: Money get() = before
    }

    /** Take — the entered outflow draws Free down by [amount]. */
    data class Take(
        val amount: Money,
        override val before: Money,
        override val after: Money,
    ) : FreeEffect

    /** Return — the entered inflow returns [amount] to Free. */
    data class Return(
        val amount: Money,
        override val before: Money,
        override val after: Money,
    ) : FreeEffect

    /** Short — the draw exceeds Free; [missing] is the shortfall. */
    data class Short(
        val missing: Money,
        override val before: Money,
        override val after: Money,
    ) : FreeEffect
}
