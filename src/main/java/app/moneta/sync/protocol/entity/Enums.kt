/*
 * Builds one value set per enum-typed field, each from its literal strings passed to Rules.oneOf,
 * and keeps them together in a single object.
 */
package app.moneta.sync.protocol.entity

import kotlinx.serialization.json.JsonElement

/**
 * The fixed value sets accepted by the enum-typed fields.
 */
internal object Enums {
    val accountType = Rules.oneOf("CASH", "CARD", "BANK_ACCOUNT", "DEPOSIT", "LOAN")
    val paymentSystem = Rules.oneOf("VISA", "MASTERCARD")
    /**
     * BOTH appears only here; EXPENSE and INCOME also appear in operationKind, but that is a
     * separate list, so editing one leaves the other unchanged.
     */
    val categoryKind = Rules.oneOf("EXPENSE", "INCOME", "BOTH")
    val conversionSource = Rules.oneOf("BANK_CARD", "BANK_NONCASH", "CBA", "MARKET", "MANUAL", "IMPORT")
    /**
     * Holds a single accepted value.
     */
    val externalSource = Rules.oneOf("ZENMONEY")
    val periodUnit = Rules.oneOf("DAY", "WEEK", "MONTH", "YEAR")
    val goalType = Rules.oneOf("MONTHLY_AMOUNT", "TARGET_AMOUNT", "TARGET_BY_DATE")
    /**
     * TRANSFER and DEBT exist only for operations and not for category kinds.
     */
    val operationKind = Rules.oneOf("EXPENSE", "INCOME", "TRANSFER", "DEBT")
    val occurrenceState = Rules.oneOf("POSTED", "SKIPPED")
    /**
     * Lists 17 bank names.
     */
    val bank = Rules.oneOf(
        "ACBA", "AMERIABANK", "ARARATBANK", "ARDSHINBANK", "ARMSWISSBANK", "ARTSAKHBANK", "BIBLOS", "CONVERSE",
        "EVOCABANK", "FAST_BANK", "HAYBUSINESSBANK", "ARMECONOMBANK", "IDBANK", "INECOBANK", "MELLAT", "UNIBANK",
        "VTB_ARMENIA",
    )
}
