package app.moneta.sync.protocol.entity

import kotlinx.serialization.Serializable

// Every field is optional: a missing field decodes as null, and null fields are not encoded.
@Serializable
data class AccountFields(
    val name: String? = null,
    val type: String? = null,
    val currency: String? = null,

    val inBudget: Boolean? = null,

    val archived: Boolean? = null,

    val startBalance: Long? = null,

    val startDate: String? = null,

    val termsInterestRate: Long? = null,
    val termsStartDate: String? = null,
    val termsPeriodCount: Int? = null,
    val termsPeriodUnit: String? = null,
    val termsCapitalization: Boolean? = null,
    val termsPayoffStep: Int? = null,
    val termsPayoffUnit: String? = null,

    val externalSource: String? = null,
    val externalId: String? = null,
    val rateBank: String? = null,
    val paymentSystem: String? = null,

    val countInSavings: Boolean? = null,

    val deletedAt: Long? = null,
)
