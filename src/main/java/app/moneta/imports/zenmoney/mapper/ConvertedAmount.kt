/*
 * Pairs an amount in minor units with a flag marking rounding.
 */
package app.moneta.imports.zenmoney.mapper

internal data class ConvertedAmount(val minor: Long, val rounded: Boolean)
