package app.moneta.core.navigation

import kotlinx.serialization.Serializable

/**
 * Route to the details of one envelope category ([categoryId]) for a given [month].
 */
@Serializable
data class EnvelopeDetailsRoute(
    val categoryId: String,
    val month: String,
) : Route
