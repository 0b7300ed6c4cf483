package app.moneta.feature.operations.entry.debt

import app.moneta.core.model.payee.PayeeId

/** A counterparty chip suggested when recording a debt operation. */
data class PersonChipUi(
    val id: PayeeId,
    val name: String,
    val selected: Boolean,
)
