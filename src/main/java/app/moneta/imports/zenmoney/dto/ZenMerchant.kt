/*
 * Decoded merchant record; changed becomes zero when the input omits it.
 */
package app.moneta.imports.zenmoney.dto

import kotlinx.serialization.Serializable

@Serializable
data class ZenMerchant(
    val id: String,
    val title: String,
    val changed: Long = 0,
)
