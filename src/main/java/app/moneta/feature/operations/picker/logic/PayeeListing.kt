package app.moneta.feature.operations.picker.logic

/**
 * A picker listing: the visible [items] plus whether they are the result of a
 * search.
 */
data class PayeeListing(
    val isSearch: Boolean,
    val items: List<PayeeItem>,
)
