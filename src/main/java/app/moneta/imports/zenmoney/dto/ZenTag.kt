/*
 * Carries one imported tag record decoded with kotlinx.serialization.
 */
package app.moneta.imports.zenmoney.dto

import kotlinx.serialization.Serializable

/**
 * Only id and title must be present; any missing key takes the default below, so an absent changed
 * becomes 0.
 */
@Serializable
data class ZenTag(
    val id: String,
    val title: String,
    val parent: String? = null,
    val showIncome: Boolean = false,
    val showOutcome: Boolean = false,
    val archive: Boolean = false,
    val color: Long? = null,
    val icon: String? = null,
    val changed: Long = 0,
)
