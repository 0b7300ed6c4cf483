/*
 * Navigation destination for the recurring form, serializable with kotlinx; every argument is
 * optional and defaults to null.
 */
package app.moneta.core.navigation

import kotlinx.serialization.Serializable

@Serializable
data class RecurringFormRoute(
    val recurringId: String? = null,
    val fromOperationId: String? = null,
    val unit: String? = null,
    val step: Int? = null,
) : Route
