package app.moneta.feature.operations.entry.debt

import app.moneta.core.model.operation.DebtDirection

/** The three sorts of operation offered to the user. */
enum class DebtEntryKind {
    GIVE,
    TAKE,
    RETURN,
    ;

    /** The debt direction of this operation; for a return it depends on who owes. */
    fun direction(iOwe: Boolean): DebtDirection =
        when (this) {
            GIVE -> DebtDirection.GIVEN
            TAKE -> DebtDirection.RECEIVED
            RETURN -> if (iOwe) DebtDirection.GIVEN else DebtDirection.RECEIVED
        }
}
