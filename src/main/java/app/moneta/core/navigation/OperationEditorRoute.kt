/*
 * Serializable route whose three optional string arguments all default to null.
 */
package app.moneta.core.navigation

import kotlinx.serialization.Serializable

@Serializable
data class OperationEditorRoute(
    val operationId: String? = null,
    val recurringId: String? = null,
    val occurrenceDate: String? = null,
) : Route
