package app.moneta.feature.accounts.card

import app.moneta.core.model.money.Money

/**
 * Запланированный блок карты счёта: итог и строки одним списком от ближнего к
 * дальнему — операции будущей даты и регулярные вхождения по плану.
 */
data class AccountPlannedBlock(
    /** Итоговое запланированное движение по этой карте. */
    val total: Money,
    /** Ближний первым, по [AccountPlannedRow.date]. */
    val rows: List<AccountPlannedRow>,
)
