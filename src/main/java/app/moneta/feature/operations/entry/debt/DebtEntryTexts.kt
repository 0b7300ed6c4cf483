package app.moneta.feature.operations.entry.debt

import app.moneta.core.designsystem.format.AmountSign
import app.moneta.core.designsystem.format.formatAmount
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.Money
import app.moneta.core.model.operation.DebtDirection

/**
 * Texts of the debt entry screen.
 *
 * Positive balance means the person owes you ("Вам должны"), negative means you owe them.
 */
object DebtEntryTexts {

    /** "Вернул" for the owing mode ("I'm returning"), "Вернули" lent ("they returned"). */
    fun returnSegment(iOwe: Boolean): String = if (iOwe) "Вернул" else "Вернули"

    /**
     * The amount field's caption: for [DebtEntryKind.RETURN] it fixes who repays under the mode
     * ([iOwe]), else the direction of the chosen kind.
     */
    fun fieldLabel(kind: DebtEntryKind, iOwe: Boolean): String = when (kind) {
        DebtEntryKind.GIVE -> "Даёте в долг"
        DebtEntryKind.TAKE -> "Берёте в долг"
        DebtEntryKind.RETURN -> if (iOwe) "Вы возвращаете" else "Вам возвращают"
    }

    /** The standing line for the person, null when the counterparty is settled. */
    fun meta(saldoMinor: Long, currency: String): String? = when {
        // money drops the sign, so the phrase carries who owes whom.
        saldoMinor > 0 -> "Вам должны ${money(saldoMinor, currency)}"
        saldoMinor < 0 -> "Вы должны ${money(saldoMinor, currency)}"
        else -> null
    }

    /**
     * The hint line for the amount field, null while it is empty.
     */
    fun hint(kind: DebtEntryKind, saldoMinor: Long, amountMinor: Long, currency: String): String? {
        // Zero and negative amounts give no hint, not only an empty field.
        if (amountMinor <= 0L) return null
        // The mode passed to direction is derived from the sign: a negative balance means you owe.
        // For example, with a balance of 500 and an amount of 200, next is 700 when the direction
        // is GIVEN and 300 otherwise.
        val next = saldoMinor + amountMinor * (
            if (kind.direction(saldoMinor < 0) == DebtDirection.GIVEN) 1 else -1)
        return when {
            // This is checked first, so an exact settlement wins over every other branch.
            next == 0L -> "Рассчитаетесь"
            // A return that leaves the balance on the same side of zero shows what remains.
            kind == DebtEntryKind.RETURN && saldoMinor != 0L &&
                (saldoMinor > 0) == (next > 0) -> "Останется ${money(next, currency)}"
            // The new entry crosses zero, so who owes whom flips.
            kind != DebtEntryKind.RETURN && saldoMinor != 0L &&
                (saldoMinor > 0) != (next > 0) -> "Взаимозачёт: станет ${standing(next, currency)}"
            // The balance stays on the same side but shrinks, for example from 500 to 300, so it
            // is an offset too.
            kind != DebtEntryKind.RETURN && saldoMinor != 0L &&
                kotlin.math.abs(next) < kotlin.math.abs(saldoMinor) ->
                "Взаимозачёт: станет ${standing(next, currency)}"
            else -> "Станет: ${standing(next, currency)}"
        }
    }

    /** The edit hint: the standing the edit leaves behind, or the settled text at zero. */
    fun editHint(nextSaldoMinor: Long, currency: String): String = when {
        nextSaldoMinor == 0L -> "Рассчитаетесь"
        else -> "Станет: ${standing(nextSaldoMinor, currency)}"
    }

    /**
     * Zero would read "вы должны"; both callers handle zero before calling this.
     */
    private fun standing(saldoMinor: Long, currency: String): String =
        if (saldoMinor > 0) "вам должны ${money(saldoMinor, currency)}"
        else "вы должны ${money(saldoMinor, currency)}"

    private fun money(minor: Long, currency: String): String =
        formatAmount(Money(kotlin.math.abs(minor), CurrencyCode(currency)), AmountSign.None)
}
