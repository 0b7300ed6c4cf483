/*
 * Decoded instrument record whose optional rate goes through ZenAmountSerializer and stays null
 * when the field is absent.
 */
package app.moneta.imports.zenmoney.dto

import kotlinx.serialization.Serializable

@Serializable
data class ZenInstrument(
    val id: Int,
    val shortTitle: String,
    @Serializable(with = ZenAmountSerializer::class)
    val rate: ZenAmount? = null,
)
