package app.moneta.feature.operations.entry.debt

/**
 * Presentation facts for posting a scheduled debt occurrence: the plan line ([planText]) and the
 * state of the "remember amount" switch (visibility, on/off and its subtitle).
 */
data class DebtPostUi(
    val planText: String,
    val switchVisible: Boolean,
    val switchOn: Boolean,
    val switchSubtitle: String,
)
