package app.moneta.feature.operations.entry.logic

import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.rates.Prefill
import kotlinx.datetime.LocalDate

/**
 * The auto-prefill lifecycle. Every state except [Idle] is [Keyed] by the [PrefillKey] it was
 * fetched for, so a result stays tied to the request it answers.
 */
internal sealed interface PrefillState {
    /** Nothing to fetch for yet. */
    data object Idle : PrefillState

    /** A state that answers a specific [key]. */
    sealed interface Keyed : PrefillState {
        /**
         * Every non-Idle state carries the key it was fetched for, so a result can be compared
         * with the current key and one that answers an older request can be told apart.
         */
        val key: PrefillKey
    }

    /** A fetch for [key] is in flight. */
    data class Loading(override val key: PrefillKey) : Keyed

    /** The rate for [key], as the source returned it. */
    data class Ready(override val key: PrefillKey, val prefill: Prefill) : Keyed

    /**
     * No rate was found for [key]; [currency] and [date] are carried as typed fields alongside
     * [key] so the notice can be built from them directly.
     */
    data class Missing(
        override val key: PrefillKey,
        val currency: CurrencyCode,
        val date: LocalDate,
    ) : Keyed

    /** The fetch for [key] itself failed. */
    data class Failed(override val key: PrefillKey) : Keyed
}
