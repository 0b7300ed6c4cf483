package app.moneta.imports.zenmoney.dto

import kotlinx.serialization.Serializable

/**
 * Untouched source of a ZenMoney amount.
 *
 * [literal] is the text of the JSON primitive as it was read, e.g. `"3.99"`. It is kept
 * as a string and never converted to a floating-point number here.
 */
@JvmInline
@Serializable(with = ZenAmountSerializer::class)
public value class ZenAmount(public val literal: String)
