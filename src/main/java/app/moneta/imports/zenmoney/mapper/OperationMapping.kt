/*
 * Turns a ZenMoney diff's transactions into mapped operations, turns deleted ones into tombstones,
 * and also reports the oldest live transaction dates. Transactions and reminders are first
 * flattened into a RawShape. classify then sorts that shape into a debt, expense, income or
 * transfer, or else into a skip reason. Its checks run in a fixed order, so the first check that
 * fails names the reason. All lookups come from the shared MappingContext, whose notes change
 * along the way: skips, rounded amounts and transfer tags moved to labels are counted there, so
 * mapping the same diff twice with one context counts everything twice.
 */
package app.moneta.imports.zenmoney.mapper

import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.Money
import app.moneta.core.model.operation.DebtDirection
import app.moneta.core.model.operation.OperationKind
import app.moneta.imports.zenmoney.dto.ZenAmount
import app.moneta.imports.zenmoney.dto.ZenReminder
import app.moneta.imports.zenmoney.dto.ZenTransaction
import app.moneta.imports.zenmoney.dto.ZenmoneyDiff
import app.moneta.imports.zenmoney.model.EntityKind
import app.moneta.imports.zenmoney.model.MappedDeletedOperation
import app.moneta.imports.zenmoney.model.MappedDetails
import app.moneta.imports.zenmoney.model.MappedOperation
import app.moneta.imports.zenmoney.model.PayeeRef
import app.moneta.imports.zenmoney.model.SkipReason
import app.moneta.imports.zenmoney.model.ZenId

import kotlin.time.Instant

import kotlinx.datetime.LocalDate

/**
 * Flattens a transaction into the shape classify reads; a missing tag value becomes empty, so the
 * tag lookups below never see null.
 */
internal fun ZenTransaction.shape(): RawShape = RawShape(
    incomeAccount,
    outcomeAccount,
    income,
    outcome,
    incomeInstrument,
    outcomeInstrument,
    tag.orEmpty(),
    merchant,
    payee,
    opIncome,
    opIncomeInstrument,
    opOutcome,
    opOutcomeInstrument,
)

/**
 * Reminders get the same flattening but pass no op-amount fields, so plans and transactions can go
 * through the same classification.
 */
internal fun ZenReminder.shape(): RawShape = RawShape(
    incomeAccount,
    outcomeAccount,
    income,
    outcome,
    incomeInstrument,
    outcomeInstrument,
    tag.orEmpty(),
    merchant,
    payee,
)

/**
 * A merchant wins only when its title is known to the context; otherwise the payee text is used
 * trimmed, and a null or blank text gives no payee. Example: an unknown merchant with payee "
 * Cafe " gives Name("Cafe").
 */
private fun payeeRefOf(
    context: MappingContext,
    merchant: ZenId?,
    payee: String?,
): PayeeRef? = when {
    merchant != null && context.merchantTitles.containsKey(merchant) -> PayeeRef.Merchant(merchant)
    payee?.trim()?.isNotEmpty() == true -> PayeeRef.Name(payee.trim())
    else -> null
}

/**
 * Used only to parse an amount whose account currency is unknown, so a zero on an unused side
 * still parses; a needed side with no known currency is skipped later as ACCOUNT_NOT_IMPORTED.
 */
private val fallbackCurrency = CurrencyCode("USD")

private fun skipped(reason: SkipReason): Classification = Classification.Skipped(reason)

/**
 * The original amount of an entry made in another currency (`opIncome`/`opOutcome`).
 *
 * Set only when the op-instrument is known, its currency differs from the account
 * currency and the amount is positive; otherwise null.
 */
private fun originalOf(
    context: MappingContext,
    amount: ZenAmount?,
    instrument: Int?,
    accountCurrency: CurrencyCode,
): Money? {
    if (amount == null) return null
    // A missing or unmapped op-instrument, or one whose currency matches the account currency,
    // yields no original.
    val currency =
        instrument
            ?.let { context.currencies[it] }
            ?.takeIf { it != accountCurrency } ?: return null
    return amount.toMinorOrNull(currency)
        ?.takeIf { it.minor > 0 }
        ?.let {
            // Rounding is counted only when an original is actually kept.
            if (it.rounded) context.notes.roundedAmounts++
            Money(it.minor, currency)
        }
}

/**
 * Returns null when the instrument maps to the account's currency; a null or unmapped instrument
 * gives UNKNOWN_INSTRUMENT and any other currency gives CURRENCY_MISMATCH, so no amount is taken
 * in a currency its account does not hold.
 */
private fun instrumentIssue(
    context: MappingContext,
    instrument: Int?,
    accountCurrency: CurrencyCode,
): SkipReason? {
    val currency =
        instrument
            ?.let { context.currencies[it] }
            ?: return SkipReason.UNKNOWN_INSTRUMENT
    return when {
        currency != accountCurrency -> SkipReason.CURRENCY_MISMATCH
        else -> null
    }
}

/** Classifies a raw transaction or reminder shape. */
internal fun classify(
    shape: RawShape,
    context: MappingContext,
): Classification {
    val notes = context.notes
    // Either side touching a debt account makes this a debt; money flowing into the debt account
    // means it was given out, so given equals incomeIsDebt.
    val incomeIsDebt = context.debtAccountIds.contains(shape.incomeAccount)
    val outcomeIsDebt = context.debtAccountIds.contains(shape.outcomeAccount)
    // A move between two debt accounts has no single debt direction to record.
    if (incomeIsDebt && outcomeIsDebt) return skipped(SkipReason.UNSUPPORTED_SHAPE)
    if (incomeIsDebt || outcomeIsDebt) return classifyDebt(shape, context, given = incomeIsDebt)

    val outcomeCurrency = context.accountCurrency[shape.outcomeAccount]
    val incomeCurrency = context.accountCurrency[shape.incomeAccount]
    // Amounts are parsed before the account checks, so a malformed or negative amount is reported
    // as INVALID_AMOUNT even when an account is also missing.
    val outcomeAmount = shape.outcome.toMinorOrNull(outcomeCurrency ?: fallbackCurrency)
    val incomeAmount = shape.income.toMinorOrNull(incomeCurrency ?: fallbackCurrency)
    if (
        outcomeAmount == null ||
        incomeAmount == null ||
        outcomeAmount.minor < 0 ||
        incomeAmount.minor < 0
    ) {
        return skipped(SkipReason.INVALID_AMOUNT)
    }
    // Kind comes from which sides are positive: 12.00 out and 0 in is an expense, 0 out and 5.00
    // in is an income, and both positive is a transfer; both zero is unsupported.
    val kind =
        when {
            outcomeAmount.minor > 0 && incomeAmount.minor == 0L -> {
                OperationKind.EXPENSE
            }

            incomeAmount.minor > 0 && outcomeAmount.minor == 0L -> {
                OperationKind.INCOME
            }

            outcomeAmount.minor > 0 && incomeAmount.minor > 0 -> {
                OperationKind.TRANSFER
            }

            else -> {
                return skipped(SkipReason.UNSUPPORTED_SHAPE)
            }
        }

    // A transfer needs both sides, while an expense never reads the income side and an income
    // never reads the outcome side.
    val needsOutcome = kind != OperationKind.INCOME
    val needsIncome = kind != OperationKind.EXPENSE
    if ((needsOutcome && shape.outcomeAccount == null) ||
        (needsIncome && shape.incomeAccount == null)
    ) {
        return skipped(SkipReason.UNSUPPORTED_SHAPE)
    }
    if ((needsOutcome && outcomeCurrency == null) || (needsIncome && incomeCurrency == null)) {
        return skipped(SkipReason.ACCOUNT_NOT_IMPORTED)
    }
    // The currencies of the needed sides were checked non-null just above, which is what the !!
    // relies on.
    if (needsOutcome) instrumentIssue(context, shape.outcomeInstrument, outcomeCurrency!!)?.let {
        return skipped(
            it
        )
    }
    if (needsIncome) instrumentIssue(context, shape.incomeInstrument, incomeCurrency!!)?.let {
        return skipped(
            it
        )
    }
    if (kind == OperationKind.TRANSFER) {
        if (shape.outcomeAccount == shape.incomeAccount) return skipped(SkipReason.UNSUPPORTED_SHAPE)
        // Both currencies are non-null for a transfer here, so this is plain equality. A
        // same-currency transfer must move equal amounts: 100.00 out and 90.00 in between two USD
        // accounts is skipped, while 100.00 USD into 9000.00 of another currency passes.
        val sameCurrency =
            if (outcomeCurrency == null) incomeCurrency == null else (incomeCurrency == outcomeCurrency)
        if (sameCurrency && outcomeAmount.minor != incomeAmount.minor) {
            return skipped(SkipReason.UNSUPPORTED_SHAPE)
        }
    }
    // Rounding is noted only after every skip check has passed, so skipped entries never add to
    // the count.
    if (needsOutcome) notes.roundedAmounts += if (outcomeAmount.rounded) 1 else 0
    if (needsIncome) notes.roundedAmounts += if (incomeAmount.rounded) 1 else 0

    // The first tag becomes the category only if its title is known; an unknown first tag leaves
    // no category and is not kept as a label either.
    val tag = shape.tags.firstOrNull()?.takeIf { context.tagTitles.containsKey(it) }
    // Unknown extra tags are dropped, never an error.
    val extraLabels =
        shape.tags
            .drop(1)
            .filter { context.tagTitles.containsKey(it) }
            .distinct()
    val payee = payeeRefOf(context, shape.merchant, shape.payee)

    // Each kind states its amount in its own account's currency, and only expenses and incomes
    // look up an original-currency amount.
    return when (kind) {
        OperationKind.EXPENSE -> {
            Classification.Mapped(
                MappedDetails.Expense(
                    accountZenId = shape.outcomeAccount!!,
                    amountMinor = outcomeAmount.minor,
                    categoryZenId = tag,
                    payee = payee,
                    original = originalOf(context, shape.opOutcome, shape.opOutcomeInstrument, outcomeCurrency!!),
                ),
                labelZenIds = extraLabels,
                kind = kind,
                amount = Money(outcomeAmount.minor, outcomeCurrency),
                primaryAccountZenId = shape.outcomeAccount,
                categoryZenId = tag,
                payee = payee,
            )
        }

        OperationKind.INCOME -> {
            Classification.Mapped(
                MappedDetails.Income(
                    accountZenId = shape.incomeAccount!!,
                    amountMinor = incomeAmount.minor,
                    categoryZenId = tag,
                    payee = payee,
                    original = originalOf(context, shape.opIncome, shape.opIncomeInstrument, incomeCurrency!!),
                ),
                labelZenIds = extraLabels,
                kind = kind,
                amount = Money(incomeAmount.minor, incomeCurrency),
                primaryAccountZenId = shape.incomeAccount,
                categoryZenId = tag,
                payee = payee,
            )
        }

        else -> {
            // A transfer from a non-budget account into a budget account keeps no
            // tag of its own: all its known tags become labels instead.
            val budgetOut = context.budgetAccountIds.contains(shape.outcomeAccount)
            val budgetIn = context.budgetAccountIds.contains(shape.incomeAccount)
            // Example: known tags [a, b] on a transfer from a non-budget account into a budget
            // account give no category and labels [a, b]; tagsMovedToLabels is set only when such
            // labels exist.
            val dropTransferTag = !budgetOut && budgetIn
            val transferTag = if (dropTransferTag) null else tag
            val labels = if (dropTransferTag) shape.tags.filter(context.tagTitles::containsKey).distinct() else extraLabels
            // The headline amount is the outgoing side in the source account's currency, and a
            // transfer never carries a payee.
            Classification.Mapped(
                MappedDetails.Transfer(
                    fromAccountZenId = shape.outcomeAccount!!,
                    fromAmountMinor = outcomeAmount.minor,
                    toAccountZenId = shape.incomeAccount!!,
                    toAmountMinor = incomeAmount.minor,
                    categoryZenId = transferTag,
                ),
                labelZenIds = labels,
                kind = OperationKind.TRANSFER,
                amount = Money(outcomeAmount.minor, outcomeCurrency!!),
                primaryAccountZenId = shape.outcomeAccount,
                categoryZenId = transferTag,
                payee = null,
                tagsMovedToLabels = dropTransferTag && labels.isNotEmpty(),
            )
        }
    }
}

/**
 * Maps a shape with one debt side into a debt on the other, real account: given reads the outcome
 * side, received reads the income side. Checks run in the order account, currency, instrument,
 * amount, counterparty, and unlike classify a zero amount is invalid here. A debt carries no
 * category or labels, and its counterparty doubles as the payee.
 */
private fun classifyDebt(
    shape: RawShape,
    context: MappingContext,
    given: Boolean,
): Classification {
    val account = if (given) shape.outcomeAccount else shape.incomeAccount
    if (account == null) return skipped(SkipReason.UNSUPPORTED_SHAPE)
    val currency =
        context.accountCurrency[account]
            ?: return skipped(SkipReason.ACCOUNT_NOT_IMPORTED)
    instrumentIssue(context, if (given) shape.outcomeInstrument else shape.incomeInstrument, currency)?.let {
        return skipped(
            it
        )
    }
    val amount = (if (given) shape.outcome else shape.income).toMinorOrNull(currency)
    if (amount == null || amount.minor <= 0) return skipped(SkipReason.INVALID_AMOUNT)
    // A debt without a known merchant or a non-blank payee name has no counterparty, so it is
    // skipped.
    val counterparty =
        payeeRefOf(context, shape.merchant, shape.payee)
            ?: return skipped(SkipReason.COUNTERPARTY_MISSING)
    if (amount.rounded) context.notes.roundedAmounts++
    return Classification.Mapped(
        details =
            MappedDetails.Debt(
                accountZenId = account,
                amountMinor = amount.minor,
                direction = if (given) DebtDirection.GIVEN else DebtDirection.RECEIVED,
                counterparty = counterparty,
            ),
        labelZenIds = emptyList(),
        kind = OperationKind.DEBT,
        amount = Money(amount.minor, currency),
        primaryAccountZenId = account,
        categoryZenId = null,
        payee = counterparty,
    )
}

/** The display name of a payee: the merchant's title or the free-text name. */
internal fun payeeNameOf(
    ref: PayeeRef?,
    context: MappingContext,
): String? = when (ref) {
    is PayeeRef.Merchant -> context.merchantTitles[ref.zenId]
    is PayeeRef.Name -> ref.text
    // No reference gives no name, and a Merchant whose title is absent from the context also gives
    // null.
    null -> null
}

/** The oldest live transaction date of the diff, overall and per account. */
internal fun liveOperationDates(diff: ZenmoneyDiff): OperationDates {
    // Deleted transactions and dates that fail to parse are ignored; each remaining date updates
    // the overall minimum and the minimum of every account it touches. With no live, parseable
    // transaction the overall date is null and the map is empty.
    val oldestByAccount = mutableMapOf<app.moneta.imports.zenmoney.model.ZenId, kotlinx.datetime.LocalDate>()
    var oldest: kotlinx.datetime.LocalDate? = null
    for (tx in diff.transaction) {
        if (tx.deleted) continue
        val day = runCatching { kotlinx.datetime.LocalDate.parse(tx.date) }.getOrNull() ?: continue
        if (oldest == null || day < oldest) oldest = day
        listOfNotNull(tx.incomeAccount, tx.outcomeAccount).forEach { account ->
            val current = oldestByAccount[account]
            if (current == null || day < current) oldestByAccount[account] = day
        }
    }
    return OperationDates(oldest, oldestByAccount)
}

/**
 * Maps the diff's transactions into imported operations; deleted ones become tombstones.
 *
 * [importedRecurringIds] — recurring plan zenIds that got imported too; any other
 * reminder link is left null so an operation never points at a non-imported plan.
 */
internal fun mapOperations(
    diff: ZenmoneyDiff,
    context: MappingContext,
    importedRecurringIds: Set<ZenId>,
): OperationMappingResult {
    // Maps each marker id to its reminder id, taken only from markers that name a reminder; a
    // transaction's marker resolves through this map.
    val reminderByMarkerId: Map<ZenId, ZenId> =
        diff.reminderMarker
            .mapNotNull { marker -> marker.reminder?.let { marker.id to it } }
            .toMap()
    val operations = mutableListOf<MappedOperation>()
    val deleted = mutableListOf<MappedDeletedOperation>()
    // An insertion-ordered set, so each label used by any mapped operation appears once, in
    // first-seen order.
    val labelIds = linkedSetOf<ZenId>()
    for (tx in diff.transaction) {
        val changed = Instant.fromEpochSeconds(tx.changed)
        // Deletion is checked before the date, so a deleted entry with an unreadable date still
        // yields a tombstone; changed is read as epoch seconds.
        if (tx.deleted) {
            deleted += MappedDeletedOperation(tx.id, changed)
            continue
        }
        val date = runCatching { LocalDate.parse(tx.date) }.getOrNull()
        // An unreadable date is counted as an unsupported shape, in the same notes as classify's
        // own skips.
        if (date == null) {
            context.notes.skip(EntityKind.OPERATION, SkipReason.UNSUPPORTED_SHAPE)
            continue
        }
        when (val result = classify(tx.shape(), context)) {
            is Classification.Skipped -> {
                context.notes.skip(EntityKind.OPERATION, result.reason)
            }

            is Classification.Mapped -> {
                // Labels are collected only from mapped operations, never from skipped or deleted
                // ones.
                labelIds += result.labelZenIds
                if (result.tagsMovedToLabels) context.notes.transferTagsAsLabels++
                val recurringZenId =
                    tx.reminderMarker
                        ?.let(reminderByMarkerId::get)
                        ?.takeIf(importedRecurringIds::contains)
                operations +=
                    MappedOperation(
                        zenId = tx.id,
                        date = date,
                        details = result.details,
                        comment = tx.comment,
                        labelZenIds = result.labelZenIds,
                        originalPayee = tx.originalPayee,
                        recurringZenId = recurringZenId,
                        zenCreated = Instant.fromEpochSeconds(tx.created),
                        zenChanged = changed,
                    )
            }
        }
    }
    return OperationMappingResult(operations, deleted, labelIds)
}
