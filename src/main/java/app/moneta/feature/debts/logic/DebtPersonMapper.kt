/*
 * Turns a debt counterparty's domain data into screen state. ui builds the header from the
 * person's balances and settled flag. It sends each nonzero balance to balance and the operation
 * history to rows. rows rebuilds the balance before each operation to tell new loans from
 * repayments. A positive saldo means the user is owed, and a GIVEN operation raises the saldo by
 * its amount.
 */
package app.moneta.feature.debts.logic

import app.moneta.core.designsystem.component.AmountKind
import app.moneta.core.designsystem.component.OperationAvatar
import app.moneta.core.designsystem.format.RuDates
import app.moneta.core.designsystem.theme.CategoryColor
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.debt.DebtBalance
import app.moneta.core.model.debt.DebtHistoryRow
import app.moneta.core.model.debt.DebtPerson
import app.moneta.core.model.money.Money
import app.moneta.core.model.operation.DebtDirection
import kotlinx.datetime.LocalDate
import kotlin.math.abs

object DebtPersonMapper {
    const val SETTLED_TITLE = "Никто никому не должен"

    fun ui(
        person: DebtPerson,
        history: List<DebtHistoryRow>,
        accountNames: Map<AccountId, String>,
        today: LocalDate,
    ): DebtPersonUi {
        // This check guards the label choice below: with every balance at zero, all() on the empty
        // filtered list is true, and this keeps that case from picking the singular label.
        val owesAny = person.balances.any { it.saldoMinor < 0L }
        val balances = person.balances.filter { it.saldoMinor != 0L }
        // The arguments are positional, so their order must match DebtPersonUi's constructor. For
        // a settled person, the caption uses the date of the first history row, in the given
        // order, whose balance after is zero. The singular return label is chosen only when every
        // nonzero balance is negative, so balances of -500 and +200 give the plural.
        return DebtPersonUi(
            person.payeeId,
            person.name,
            avatarInitial(person.name),
            avatarColor(person.payeeId),
            person.settled,
            balances.map { balance(it) },
            SETTLED_TITLE,
            history.firstOrNull { it.saldoAfterMinor == 0L }?.date?.takeIf { person.settled }?.let {
                "последний возврат — ${DebtsMapper.date(it, today)}"
            },
            if (owesAny && balances.all { it.saldoMinor < 0L }) "Вернул" else "Вернули",
            KIND_RETURN,
            if (person.settled) KIND_GIVE else KIND_RETURN,
            rows(history, accountNames, today),
        )
    }

    /**
     * This is only called with a nonzero saldo, so else means the user owes. Details stay null
     * when nothing was lent or returned. Saldo 300 with 1000 lent and 700 returned lists both
     * amounts.
     */
    private fun balance(balance: DebtBalance): DebtBalanceUi = DebtBalanceUi(
        title = if (balance.saldoMinor > 0) "Вам должны" else "Вы должны",
        amount = Money(abs(balance.saldoMinor), balance.currency),
        details = if (balance.lentMinor == 0L && balance.returnedMinor == 0L) {
            null
        } else {
            buildString {
                append(if (balance.saldoMinor > 0) "выдано " else "взято ")
                append(money(balance.lentMinor, balance.currency))
                if (balance.returnedMinor > 0) {
                    append(" · возвращено ")
                    append(money(balance.returnedMinor, balance.currency))
                }
            }
        },
    )

    private fun rows(history: List<DebtHistoryRow>, accountNames: Map<AccountId, String>, today: LocalDate): List<DebtHistoryRowUi> {
        return history.map { row ->
            val saldoBefore = row.saldoAfterMinor - if (row.direction == DebtDirection.GIVEN) row.amountMinor else -row.amountMinor
            // A repayment starts on the opposite side of zero, and only the sign before is
            // checked. So -100 followed by GIVEN 300, ending at +200, still counts as a repayment.
            val repayment = if (row.direction == DebtDirection.GIVEN) saldoBefore < 0 else saldoBefore > 0
            val title = when {
                repayment && row.direction == DebtDirection.GIVEN -> "Вернул долг"
                repayment -> "Вернули долг"
                row.direction == DebtDirection.GIVEN -> "Дал в долг"
                else -> "Взял в долг"
            }
            val icon = when {
                repayment -> "undo"
                row.direction == DebtDirection.GIVEN -> "call_made"
                else -> "call_received"
            }
            // An account missing from accountNames leaves an empty name, and blank comments are
            // dropped.
            val subtitle = listOfNotNull(
                "${RuDates.dayMonthShort(row.date, today)} · ${accountNames[row.accountId].orEmpty()}",
                row.comment?.takeIf(String::isNotBlank),
            ).joinToString(" · ")
            // The amount stays positive, and amountKind carries the direction.
            DebtHistoryRowUi(
                operationId = row.operationId,
                title = title,
                subtitle = subtitle,
                avatar = OperationAvatar.Category(icon, CategoryColor.Graphite),
                amount = Money(row.amountMinor, row.currency),
                amountKind = if (row.direction == DebtDirection.GIVEN) AmountKind.Expense else AmountKind.Income,
                saldoAfter = Money(row.saldoAfterMinor, row.currency),
            )
        }
    }

    const val KIND_TAKE = "TAKE"
    const val KIND_GIVE = "GIVE"
    const val KIND_RETURN = "RETURN"
}
