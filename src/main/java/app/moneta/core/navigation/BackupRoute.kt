package app.moneta.core.navigation

import kotlinx.serialization.Serializable

/**
 * Serializable argument-free route object; its encoded form holds no fields.
 */
@Serializable data object BackupRoute : Route
