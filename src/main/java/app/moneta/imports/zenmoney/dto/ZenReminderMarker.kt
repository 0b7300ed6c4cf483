package app.moneta.imports.zenmoney.dto

import kotlinx.serialization.Serializable

/**
 * Zen reminder marker DTO.
 *
 * Only `id` is required; the other fields default to null when absent.
 */
@Serializable
data class ZenReminderMarker(
    val id: String,
    val reminder: String? = null,
    val state: String? = null,
    val date: String? = null,
)
