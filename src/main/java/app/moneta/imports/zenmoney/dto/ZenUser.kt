package app.moneta.imports.zenmoney.dto

import kotlinx.serialization.Serializable

/**
 * ZenMoney `user` DTO. Carries the user's `parent` id, the main currency and the month start
 * day; only `id` is required.
 */
@Serializable
data class ZenUser(
    val id: Long,
    val parent: Long? = null,
    val currency: Int? = null,
    val monthStartDay: Int? = null,
)
