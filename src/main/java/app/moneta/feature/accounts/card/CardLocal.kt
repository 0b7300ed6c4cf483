/*
 * Local card state: history page limit, nullable confirm flag, editing mode.
 */
package app.moneta.feature.accounts.card

internal data class CardLocal(
    val limit: Int = HISTORY_PAGE_SIZE,
    val confirm: Boolean? = null,
    val editing: Boolean = false,
)
