package app.moneta.feature.operations.feed

import app.moneta.core.model.recurring.OccurrenceKey

/**
 * The feed's two event kinds: a snackbar message or a skipped occurrence.
 */
sealed interface FeedEvent {
    /** A transient message to show in the feed's snackbar host. */
    data class Message(val text: String) : FeedEvent

    /** The planned occurrence identified by [key] was skipped. */
    data class Skipped(val key: OccurrenceKey) : FeedEvent
}
