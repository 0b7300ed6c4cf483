package app.moneta.feature.operations.entry

import app.moneta.core.model.account.AccountId

/** One account chip in the account selector. */
public data class AccountChipUi(
    val id: AccountId,
    val name: String,
    val icon: String,
    /** Whether this chip is the selected account. */
    val selected: Boolean,
)
