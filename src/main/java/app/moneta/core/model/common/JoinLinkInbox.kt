package app.moneta.core.model.common

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds a pending family-join link: a link is [offer]ed, observers read
 * [pending], and [consume] clears it.
 */
class JoinLinkInbox {
    /**
     * Starts empty; null means no join link is pending.
     */
    private val mutablePending = MutableStateFlow<JoinLink?>(null)
    val pending: StateFlow<JoinLink?> = mutablePending.asStateFlow()

    /**
     * A new offer replaces any unconsumed link, so only the latest is kept.
     */
    fun offer(link: JoinLink) { mutablePending.value = link }

    /** Clears the pending link. */
    fun consume() { mutablePending.value = null }
}
