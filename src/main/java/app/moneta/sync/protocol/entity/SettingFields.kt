package app.moneta.sync.protocol.entity

import kotlinx.serialization.Serializable

/**
 * A generic key/value setting. `null` [value] means the setting has no value.
 */
@Serializable
data class SettingFields(
    val value: String? = null,
    val deletedAt: Long? = null,
)
