package app.moneta.feature.operations.entry.logic

import app.moneta.core.model.money.Money

/**
 * Как пост отличается от правила: [Same] или [Differs] с разницей суммы списания в валюте плательщика.
 */
internal sealed interface PostChange {
    data object Same : PostChange
    /**
     * delta is the post amount minus the rule amount, e.g. 1200 − 1000 = +200 minor units.
     */
    data class Differs(val delta: Money) : PostChange
}
