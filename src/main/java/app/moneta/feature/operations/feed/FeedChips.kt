/*
 * Four label strings for the feed chips: month, account, category and tag.
 */
package app.moneta.feature.operations.feed

data class FeedChips(
    val month: String,
    val account: String,
    val category: String,
    val tag: String,
)
