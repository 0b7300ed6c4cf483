/*
 * Holds one transaction record decoded with kotlinx.serialization, with separate income and
 * outcome sides that each carry an amount, an account and an instrument number, plus optional op
 * amounts, tags, payee and comment text.
 */
package app.moneta.imports.zenmoney.dto

import kotlinx.serialization.Serializable

/**
 * Only id and date are required when decoding, since every other property has a default. The four
 * amount fields are read through ZenAmountSerializer rather than the default serializer.
 */
@Serializable
data class ZenTransaction(
    val id: String,
    val date: String,
    val created: Long = 0,
    val changed: Long = 0,
    val deleted: Boolean = false,
    @Serializable(with = ZenAmountSerializer::class)
    val income: ZenAmount? = null,
    @Serializable(with = ZenAmountSerializer::class)
    val outcome: ZenAmount? = null,
    val incomeAccount: String? = null,
    val outcomeAccount: String? = null,
    val incomeInstrument: Int? = null,
    val outcomeInstrument: Int? = null,
    @Serializable(with = ZenAmountSerializer::class)
    val opIncome: ZenAmount? = null,
    val opIncomeInstrument: Int? = null,
    @Serializable(with = ZenAmountSerializer::class)
    val opOutcome: ZenAmount? = null,
    val opOutcomeInstrument: Int? = null,
    val tag: List<String>? = null,
    val merchant: String? = null,
    val payee: String? = null,
    val originalPayee: String? = null,
    val comment: String? = null,
    val reminderMarker: String? = null,
)
