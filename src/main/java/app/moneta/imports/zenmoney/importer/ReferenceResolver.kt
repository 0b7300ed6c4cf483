/*
 * Imports ZenMoney reference data into the local repositories, then translates zen ids inside
 * operations into domain ids. writeAccounts, writeCategories, writeLabels and writePayees each
 * find a record by its ZenMoney ExternalRef, or create one, and store the resolved id and a
 * deleted-here flag in an in-memory map. resolveDetails, and writeRecurring through it, only read
 * those maps, so the reference writers must run first. If they have not, account lookups fail and
 * categories or merchants resolve to null. Existing records are reconciled with lwwDecision, a
 * DomainException on one record becomes a skip so the batch goes on, and every outcome is counted
 * in report.
 */
package app.moneta.imports.zenmoney.importer

import app.moneta.core.model.account.Account
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.account.AccountInput
import app.moneta.core.model.category.Category
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.category.CategoryInput
import app.moneta.core.model.common.DomainException
import app.moneta.core.model.common.ExternalRef
import app.moneta.core.model.common.ExternalSource
import app.moneta.core.model.operation.ConversionSource
import app.moneta.core.model.operation.DebtDirection
import app.moneta.core.model.operation.OperationDetails
import app.moneta.core.model.payee.PayeeId
import app.moneta.core.model.recurring.RecurringOperationId
import app.moneta.core.model.recurring.RecurringOperationInput
import app.moneta.core.model.recurring.toInput
import app.moneta.core.model.repository.AccountRepository
import app.moneta.core.model.repository.CategoryRepository
import app.moneta.core.model.repository.PayeeRepository
import app.moneta.core.model.repository.RecurringOperationRepository
import app.moneta.core.model.repository.TagRepository
import app.moneta.core.model.tag.Tag
import app.moneta.core.model.tag.TagId
import app.moneta.core.model.tag.TagInput
import app.moneta.imports.zenmoney.model.EntityKind
import app.moneta.imports.zenmoney.model.MappedAccount
import app.moneta.imports.zenmoney.model.MappedCategory
import app.moneta.imports.zenmoney.model.MappedDetails
import app.moneta.imports.zenmoney.model.MappedLabel
import app.moneta.imports.zenmoney.model.MappedPayee
import app.moneta.imports.zenmoney.model.MappedRecurring
import app.moneta.imports.zenmoney.model.PayeeRef
import app.moneta.imports.zenmoney.model.SkipReason

import kotlinx.coroutines.flow.first

/**
 * Резолвит zen-идентификаторы (счёт/категория/метка/мерчант/повторяющаяся)
 * в доменные id. Справочники матчатся по ExternalRef, поэтому пересинк
 * идемпотентен. Запись, удалённая здесь, из источника не восстанавливается.
 */
internal class ReferenceResolver(
    private val accountRepository: AccountRepository,
    private val categoryRepository: CategoryRepository,
    private val tagRepository: TagRepository,
    private val payeeRepository: PayeeRepository,
    private val recurringRepository: RecurringOperationRepository,
    private val report: ReportBuilder,
) {

    /** zenId счёта → id и валюта. Удалённые локально держатся здесь же. */
    private val accounts = mutableMapOf<String, ResolvedAccount>()

    /** zenId категории → id. Удалённые локально держатся здесь же, с флагом. */
    private val categories = mutableMapOf<String, ResolvedRef<CategoryId>>()

    /**
     * zenId of a label → tag id plus the deleted-here flag; labelIds reads it and drops flagged
     * entries.
     */
    private val labels = mutableMapOf<String, ResolvedRef<TagId>>()

    /** zenId мерчанта → id контрагента. Удалённые локально держатся здесь же. */
    private val merchants = mutableMapOf<String, ResolvedRef<PayeeId>>()

    /** zenId мерчанта → его имя: по нему ищем контрагента, если мерчант удалён здесь. */
    private val merchantNames = mutableMapOf<String, String>()

    /**
     * Cache of ensureNamedPayee results, keyed by the raw name text. Only Live and DeletedLocally
     * outcomes are stored; Blank and Unresolved are recomputed on every call.
     */
    private val namedPayees = mutableMapOf<String, NamedPayee>()

    /** zenId расписания → id. Удалённые локально держатся здесь же. */
    private val recurring = mutableMapOf<String, ResolvedRef<RecurringOperationId>>()

    /** Снимок id живых контрагентов; берётся один раз. */
    private var livePayeeIds: Set<PayeeId>? = null

    /**
     * Gives null both for an account not written in this run and for one deleted here. A
     * currency-locked account is still returned here, unlike in accountOrSkip.
     */
    fun liveAccountId(zenId: String): AccountId? = accounts[zenId]?.takeUnless { it.deletedLocally }?.id

    /**
     * Returns the raw entry with its deleted flag, so the caller decides how to treat a category
     * deleted here.
     */
    fun categoryRef(zenId: String): ResolvedRef<CategoryId>? = categories[zenId]

    /**
     * Unknown and deleted-here labels are dropped silently, and duplicates collapse in the set.
     * For example, ["a", "a", "x"] with "a" live and "x" never written gives one tag id.
     */
    fun labelIds(zenIds: List<String>): Set<TagId> =
        zenIds.mapNotNullTo(mutableSetOf()) { labels[it]?.takeUnless(ResolvedRef<*>::deletedLocally)?.id }

    /** id расписания по zenId; null — если его не было в импорте или оно удалено здесь. */
    fun recurringId(zenId: String?): RecurringOperationId? =
        zenId?.let { recurring[it] }?.takeUnless(ResolvedRef<*>::deletedLocally)?.id

    // ---- счета ----

    suspend fun writeAccounts(items: List<MappedAccount>) {
        // Accounts are only ever created or kept: no branch below updates an existing account.
        val kind = EntityKind.ACCOUNT
        for (account in items) {
            guarded(kind) {
                val ref = zenRef(account.zenId)
                val existing = accountRepository.findByExternalRef(ref)
                if (existing == null) {
                    // A new account is stored as live and not currency-locked, with the incoming
                    // currency.
                    val id = accountRepository.create(account.input, ref)
                    accounts[account.zenId] = ResolvedAccount(id, account.input.currency, false)
                    report.created(kind)
                    return@guarded
                }

                // An account deleted here still maps to its id, but the flag makes accountOrSkip
                // refuse it for operations.
                val deletedLocally = existing.meta.deletedAt != null
                // Валюту существующего счёта не меняем: при расхождении счёт заперт.
                val currencyConflict = existing.meta.deletedAt == null &&
                    existing.currency != account.input.currency
                // The map keeps the local currency, so resolveTransfer compares the currencies
                // actually stored.
                accounts[account.zenId] = ResolvedAccount(
                    id = existing.id,
                    currency = existing.currency,
                    deletedLocally = deletedLocally,
                    currencyLocked = currencyConflict,
                )

                // Branch order matters. A deleted account is reported as deleted even if its
                // currency differs, and the input comparison only runs for live accounts with the
                // same currency. Any other difference leaves local values as they are and reports
                // ACCOUNT_KEPT_LOCAL.
                when {
                    deletedLocally -> report.deletedHere(kind)
                    currencyConflict -> report.skipped(kind, SkipReason.ACCOUNT_CURRENCY_LOCKED)
                    // Стартовую дату не сравниваем: она остаётся локальной.
                    existing.toInput() == account.input.copy(startDate = existing.startDate) -> report.unchanged(kind)
                    else -> report.skipped(kind, SkipReason.ACCOUNT_KEPT_LOCAL)
                }
            }
        }
    }

    // ---- категории ----

    suspend fun writeCategories(items: List<MappedCategory>) {
        // Родитель резолвится через карту categories, поэтому пишется раньше потомков.
        for (category in parentsFirst(items)) {
            // Each category gets its own guard, so one rejected record does not stop the ones
            // after it.
            guarded(EntityKind.CATEGORY) { writeCategory(category) }
        }
    }

    /**
     * Category parents must already be in categories, which parentsFirst arranges.
     */
    private suspend fun writeCategory(item: MappedCategory) {
        val kind = EntityKind.CATEGORY
        val ref = zenRef(item.zenId)
        // Родитель, ещё не заведённый или удалённый здесь, — null, а не ошибка.
        val parentId = item.parentZenId?.let { categories[it] }
            ?.takeUnless { it.deletedLocally }?.id
        // With the parent resolved to null, the category is built as a root. An update can then
        // move an existing child to the root.
        val input = CategoryInput(parentId, item.name, item.kind, item.archived, item.color, item.icon)

        val existing = categoryRepository.findByExternalRef(ref)
        if (existing == null) {
            val id = categoryRepository.create(input, ref)
            categories[item.zenId] = ResolvedRef(id, false)
            report.created(kind)
            return
        }

        val deletedLocally = existing.meta.deletedAt != null
        // The map is filled before the deleted check, so resolveCategory reports a category
        // deleted here as (null, true) rather than as not imported.
        categories[item.zenId] = ResolvedRef(existing.id, deletedLocally)
        if (deletedLocally) {
            report.deletedHere(kind)
            return
        }

        // lwwDecision receives the local update time, the zen change time and whether the inputs
        // already match. Its verdict alone picks update, skip or unchanged.
        when (lwwDecision(
            lastWriteAt = existing.meta.updatedAt,
            zenChangedAt = item.zenChanged,
            sourceEqualsLocal = existing.toInput() == input,
        )) {
            LwwDecision.UPDATE -> {
                categoryRepository.update(existing.id, input)
                report.updated(kind)
            }
            LwwDecision.LOCAL_EDIT_NEWER -> report.skipped(kind, SkipReason.LOCAL_EDIT_NEWER)
            LwwDecision.UNCHANGED -> report.unchanged(kind)
        }
    }

    // ---- метки ----

    suspend fun writeLabels(items: List<MappedLabel>) {
        // Labels have no hierarchy, so input order is kept.
        for (label in items) guarded(EntityKind.LABEL) { writeLabel(label) }
    }

    /**
     * Same flow as writeCategory, without parent resolution.
     */
    private suspend fun writeLabel(item: MappedLabel) {
        val kind = EntityKind.LABEL
        val ref = zenRef(item.zenId)
        val input = TagInput(item.name, item.archived)

        val existing = tagRepository.findByExternalRef(ref)
        if (existing == null) {
            val id = tagRepository.create(input, ref)
            labels[item.zenId] = ResolvedRef(id, false)
            report.created(kind)
            return
        }

        val deletedLocally = existing.meta.deletedAt != null
        labels[item.zenId] = ResolvedRef(existing.id, deletedLocally)
        if (deletedLocally) {
            report.deletedHere(kind)
            return
        }
        when (lwwDecision(
            lastWriteAt = existing.meta.updatedAt,
            zenChangedAt = item.zenChanged,
            sourceEqualsLocal = existing.toInput() == input,
        )) {
            LwwDecision.UPDATE -> {
                tagRepository.update(existing.id, input)
                report.updated(kind)
            }
            LwwDecision.LOCAL_EDIT_NEWER -> report.skipped(kind, SkipReason.LOCAL_EDIT_NEWER)
            LwwDecision.UNCHANGED -> report.unchanged(kind)
        }
    }

    // ---- лица ----

    suspend fun writePayees(items: List<MappedPayee>) {
        for (payee in items) {
            // Only merchant refs are written here. Payees given by a name are created lazily by
            // ensureNamedPayee while operations are resolved.
            val merchant = payee.ref as? PayeeRef.Merchant ?: continue
            guarded(EntityKind.PAYEE) { writeMerchant(merchant.zenId, payee) }
        }
    }

    private suspend fun writeMerchant(zenId: String, item: MappedPayee) {
        val kind = EntityKind.PAYEE
        // The name is recorded before any lookup, even for merchants deleted here, so
        // requiredCounterparty can fall back on it.
        merchantNames[zenId] = item.name
        val ref = zenRef(zenId)
        val existing = payeeRepository.findByExternalRef(ref)
        if (existing == null) {
            val id = payeeRepository.create(item.name, ref)
            merchants[zenId] = ResolvedRef(id, false)
            report.created(kind)
            return
        }

        val deletedLocally = existing.meta.deletedAt != null
        merchants[zenId] = ResolvedRef(existing.id, deletedLocally)
        if (deletedLocally) {
            report.deletedHere(kind)
            return
        }
        // У контрагента пересинку нечего сверять, кроме имени.
        when (lwwDecision(
            lastWriteAt = existing.meta.updatedAt,
            zenChangedAt = item.zenChanged,
            sourceEqualsLocal = existing.name == item.name,
        )) {
            LwwDecision.UPDATE -> {
                // Only the name is synced, via rename; a match on name gives UNCHANGED.
                payeeRepository.rename(existing.id, item.name)
                report.updated(kind)
            }
            LwwDecision.LOCAL_EDIT_NEWER -> report.skipped(kind, SkipReason.LOCAL_EDIT_NEWER)
            LwwDecision.UNCHANGED -> report.unchanged(kind)
        }
    }

    // ---- повторяющиеся операции ----

    suspend fun writeRecurring(items: List<MappedRecurring>) {
        // Needs accounts, categories and merchants written first, since resolveDetails reads their
        // maps.
        for (item in items) guarded(EntityKind.RECURRING) { writeRecurringItem(item) }
    }

    /**
     * Пересинк по ExternalRef. trackFrom только расширяется: берём больший из
     * локального и пришедшего и сохраняем его, даже когда остальное не обновляется.
     */
    private suspend fun writeRecurringItem(item: MappedRecurring) {
        val kind = EntityKind.RECURRING
        val ref = zenRef(item.zenId)
        val existing = recurringRepository.findByExternalRef(ref)

        // On resync the existing details are passed in, so no payee is created by name and a live
        // current payee is kept. This runs before the deleted check, so a recurring record deleted
        // here whose details fail to resolve is reported as skipped, not as deleted here.
        val resolution = resolveDetails(item.details, existing?.details)
        if (resolution is DetailsResolution.Skipped) {
            report.skipped(kind, resolution.reason)
            return
        }
        val details = (resolution as DetailsResolution.Resolved).details
        // The incoming trackFrom is used as is only for a new record; for existing ones it is
        // widened below.
        val input = RecurringOperationInput(details, item.comment, item.rule, item.trackFrom)

        if (existing == null) {
            val id = recurringRepository.create(input, ref)
            recurring[item.zenId] = ResolvedRef(id, false)
            report.created(kind)
            return
        }
        val deletedLocally = existing.meta.deletedAt != null
        recurring[item.zenId] = ResolvedRef(existing.id, deletedLocally)
        if (deletedLocally) {
            report.deletedHere(kind)
            return
        }

        // Example: local T2 later than incoming T1 gives T2. If one side is null the other is
        // used, and if both are null the result is null.
        val trackFrom = listOfNotNull(existing.trackFrom, item.trackFrom).maxOrNull()
        // trackFrom is removed from both sides of the comparison, so a difference only in
        // trackFrom counts as equal and does not force an update.
        when (lwwDecision(
            lastWriteAt = existing.meta.updatedAt,
            zenChangedAt = item.zenChanged,
            sourceEqualsLocal = existing.toInput().copy(trackFrom = null) ==
                    input.copy(trackFrom = null),
        )) {
            LwwDecision.UPDATE -> {
                recurringRepository.update(existing.id, input.copy(trackFrom = trackFrom))
                report.updated(kind)
            }

            // Even without an update, the widened trackFrom is persisted on top of the existing
            // input, leaving every other field unchanged.
            LwwDecision.UNCHANGED -> {
                if (trackFrom != existing.trackFrom) {
                    recurringRepository.update(existing.id, existing.toInput().copy(trackFrom = trackFrom))
                }
                report.unchanged(kind)
            }

            // A newer local edit keeps its fields but still receives the widened trackFrom.
            LwwDecision.LOCAL_EDIT_NEWER -> {
                if (trackFrom != existing.trackFrom) {
                    recurringRepository.update(existing.id, existing.toInput().copy(trackFrom = trackFrom))
                }
                report.skipped(kind, SkipReason.LOCAL_EDIT_NEWER)
            }
        }
    }

    // ---- резолв ссылок операций ----

    /** Одна отвергнутая запись не прерывает запись остальных. */
    private suspend inline fun guarded(kind: EntityKind, block: () -> Unit) {
        // The function is inline, so block may call suspend functions even though its type is not
        // suspend.
        try {
            block()
        } catch (_: DomainException) {
            // Only DomainException is turned into a skip; any other exception propagates and ends
            // the whole write loop.
            report.skipped(kind, SkipReason.RECORD_REJECTED)
        }
    }

    /**
     * Переводит детали из Zen в [OperationDetails], резолвя ссылки. При заданном
     * [current] (пересинк) новые лица по имени не создаются, а живой текущий
     * контрагент сохраняется.
     */
    suspend fun resolveDetails(details: MappedDetails, current: OperationDetails? = null): DetailsResolution {
        // In each branch the account check comes first, so an account skip wins over an invalid
        // amount. The amount check runs before payee resolution, so no payee is created for a
        // rejected operation.
        return when (details) {
            is MappedDetails.Expense -> {
                // The also block returns early on a skip. accountOrSkip always leaves value
                // non-null when skip is null, which makes the !! hold.
                val account = accountOrSkip(details.accountZenId).also { it.skip?.let { skip -> return DetailsResolution.Skipped(skip) } }.value!!
                // A category deleted here becomes null, and the true flag travels to the caller as
                // the second argument of Resolved.
                val (categoryId, deletedCategory) = resolveCategory(details.categoryZenId)
                // Zero and negative amounts are rejected; only strictly positive minor units pass.
                if (details.amountMinor <= 0) return DetailsResolution.Skipped(SkipReason.INVALID_AMOUNT)
                // create is true only on first import, when there are no current details to keep a
                // payee from.
                val payeeId = optionalPayee(
                    ref = details.payee,
                    currentId = (current as? OperationDetails.Expense)?.payeeId,
                    create = current == null,
                )
                // conversionSource is IMPORT only when an original amount came from the source,
                // otherwise null.
                DetailsResolution.Resolved(
                    OperationDetails.Expense(
                        accountId = account.id,
                        amountMinor = details.amountMinor,
                        categoryId = categoryId,
                        payeeId = payeeId,
                        original = details.original,
                        conversionSource = ConversionSource.IMPORT.takeIf { details.original != null },
                    ),
                    deletedCategory,
                )
            }

            is MappedDetails.Income -> {
                // Same order as the expense branch: account, category, amount, then optional
                // payee.
                val account = accountOrSkip(details.accountZenId).also { it.skip?.let { skip -> return DetailsResolution.Skipped(skip) } }.value!!
                val (categoryId, deletedCategory) = resolveCategory(details.categoryZenId)
                if (details.amountMinor <= 0) return DetailsResolution.Skipped(SkipReason.INVALID_AMOUNT)
                val payeeId = optionalPayee(
                    ref = details.payee,
                    currentId = (current as? OperationDetails.Income)?.payeeId,
                    create = current == null,
                )
                DetailsResolution.Resolved(
                    OperationDetails.Income(
                        accountId = account.id,
                        amountMinor = details.amountMinor,
                        categoryId = categoryId,
                        payeeId = payeeId,
                        original = details.original,
                        conversionSource = ConversionSource.IMPORT.takeIf { details.original != null },
                    ),
                    deletedCategory,
                )
            }

            is MappedDetails.Transfer -> resolveTransfer(details)

            is MappedDetails.Debt -> {
                // Debts resolve no category from the source, so only the account and amount are
                // checked before the counterparty.
                val account = accountOrSkip(details.accountZenId).also { it.skip?.let { skip -> return DetailsResolution.Skipped(skip) } }.value!!
                if (details.amountMinor <= 0) return DetailsResolution.Skipped(SkipReason.INVALID_AMOUNT)
                // Unlike expenses and income, a debt with no resolvable counterparty is skipped
                // rather than written without one.
                val counterparty = when (val result = requiredCounterparty(
                    ref = details.counterparty,
                    currentId = (current as? OperationDetails.Debt)?.counterpartyId,
                    create = current == null,
                )) {
                    is Counterparty.Found -> result.id
                    is Counterparty.Missing -> return DetailsResolution.Skipped(result.reason)
                }
                // Категорию сохраняем только у выданного долга.
                val keptCategory: CategoryId? = if (details.direction == DebtDirection.GIVEN) {
                    (current as? OperationDetails.Debt)?.categoryId
                } else {
                    // A taken debt always gets a null category; a given debt keeps the current
                    // category on resync and gets null on first import.
                    null
                }
                // The deleted-category flag is always false here, because no zen category is
                // looked up.
                DetailsResolution.Resolved(
                    OperationDetails.Debt(
                        accountId = account.id,
                        amountMinor = details.amountMinor,
                        direction = details.direction,
                        counterpartyId = counterparty,
                        categoryId = keptCategory,
                    ),
                    false,
                )
            }
        }
    }

    /** Перевод резолвится, только когда живы оба счёта. */
    private fun resolveTransfer(details: MappedDetails.Transfer): DetailsResolution {
        // Both lookups happen before either skip is checked, and a from-side skip is reported
        // ahead of a to-side skip.
        val fromLookup = accountOrSkip(details.fromAccountZenId)
        val toLookup = accountOrSkip(details.toAccountZenId)
        val from = fromLookup.value
        val to = toLookup.value
        fromLookup.skip?.let { return DetailsResolution.Skipped(it) }
        toLookup.skip?.let { return DetailsResolution.Skipped(it) }
        // Category resolution has no side effects, so running it before the amount checks changes
        // no outcome.
        val (categoryId, deletedCategory) = resolveCategory(details.categoryZenId)
        if (details.fromAmountMinor <= 0 || details.toAmountMinor <= 0) {
            return DetailsResolution.Skipped(SkipReason.INVALID_AMOUNT)
        }
        // Both legs on the same account give UNSUPPORTED_SHAPE. The !! calls hold because both
        // skips were returned above.
        if (from!!.id == to!!.id) return DetailsResolution.Skipped(SkipReason.UNSUPPORTED_SHAPE)
        // В одной валюте суммы обеих ног должны совпадать.
        val crossCurrency = from.currency != to.currency
        // Example: same currency with 1000 out and 990 in is skipped; across currencies any two
        // positive amounts pass.
        if (!crossCurrency && details.fromAmountMinor != details.toAmountMinor) {
            return DetailsResolution.Skipped(SkipReason.UNSUPPORTED_SHAPE)
        }
        return DetailsResolution.Resolved(
            OperationDetails.Transfer(
                fromAccountId = from.id,
                fromAmountMinor = details.fromAmountMinor,
                toAccountId = to.id,
                toAmountMinor = details.toAmountMinor,
                categoryId = categoryId,
            ),
            deletedCategory,
        )
    }

    private fun accountOrSkip(zenId: String): AccountLookup {
        // Priority when several reasons apply: not imported, then deleted here, then
        // currency-locked.
        val account = accounts[zenId] ?: return AccountLookup(null, SkipReason.ACCOUNT_NOT_IMPORTED)
        if (account.deletedLocally) return AccountLookup(null, SkipReason.ACCOUNT_DELETED_LOCALLY)
        if (account.currencyLocked) return AccountLookup(null, SkipReason.ACCOUNT_CURRENCY_LOCKED)
        return AccountLookup(account, null)
    }

    /**
     * (id, false) means a live category; (null, true) means deleted here; (null, false) means no
     * zen id or a category never written.
     */
    private fun resolveCategory(zenId: String?): Pair<CategoryId?, Boolean> {
        val ref = zenId?.let { categories[it] } ?: return null to false
        if (ref.deletedLocally) return null to true
        return ref.id to false
    }

    /** Необязательное лицо операции: не нашлось — null. */
    private suspend fun optionalPayee(ref: PayeeRef?, currentId: PayeeId?, create: Boolean): PayeeId? {
        // A merchant never written or deleted here gives null. Unlike requiredCounterparty, there
        // is no fallback by merchant name.
        return when (ref) {
            null -> null
            is PayeeRef.Merchant -> merchants[ref.zenId]?.takeIf { !it.deletedLocally }?.id

            is PayeeRef.Name -> if (!create && isLivePayee(currentId)) {
                // On resync a live current payee wins, and the name is not looked up at all.
                currentId
            } else {
                // With create true and no match, ensureNamedPayee creates a payee. DeletedLocally
                // and Blank fall to null.
                when (val named = ensureNamedPayee(ref.text, create)) {
                    is NamedPayee.Live -> named.id
                    // No payee exists and creating one is not allowed, so the current id is kept
                    // while it is live; otherwise the result is null.
                    NamedPayee.Unresolved -> currentId.takeIf { isLivePayee(it) }
                    else -> null
                }
            }
        }
    }

    /** Контрагент долга обязателен: без него долг пропускается с причиной. */
    private suspend fun requiredCounterparty(ref: PayeeRef, currentId: PayeeId?, create: Boolean): Counterparty {
        return when (ref) {
            is PayeeRef.Merchant -> {
                // Merchants are looked up only in this run's map; one never written gives
                // COUNTERPARTY_MISSING.
                val merchant = merchants[ref.zenId]
                when {
                    merchant == null -> Counterparty.Missing(SkipReason.COUNTERPARTY_MISSING)
                    // A live merchant is used directly, with no name lookup.
                    !merchant.deletedLocally -> Counterparty.Found(merchant.id)
                    // Мерчант удалён здесь — ищем контрагента по его имени.
                    else -> merchantNames[ref.zenId]
                        ?.let { payeeRepository.findByName(it) }
                        ?.let { Counterparty.Found(it) }
                        ?: Counterparty.Missing(SkipReason.COUNTERPARTY_DELETED_LOCALLY)
                }
            }

            is PayeeRef.Name -> if (!create && currentId != null && isLivePayee(currentId)) {
                // On resync the current counterparty is kept when still live, whatever the
                // incoming name.
                Counterparty.Found(currentId)
            } else {
                when (val named = ensureNamedPayee(ref.text, create)) {
                    is NamedPayee.Live -> Counterparty.Found(named.id)
                    is NamedPayee.Unresolved -> if (currentId != null && isLivePayee(currentId)) Counterparty.Found(currentId)
                    else Counterparty.Missing(SkipReason.COUNTERPARTY_MISSING)

                    is NamedPayee.DeletedLocally -> Counterparty.Missing(SkipReason.COUNTERPARTY_DELETED_LOCALLY)
                    // A blank name counts as a missing counterparty, so the debt is skipped.
                    NamedPayee.Blank -> Counterparty.Missing(SkipReason.COUNTERPARTY_MISSING)
                }
            }
        }
    }

    /** Есть запись с ЭТИМ id и она жива. */
    private suspend fun isLivePayee(id: PayeeId?): Boolean {
        // A null id is never live.
        id ?: return false
        // The set of live payee ids is read once from the first emission of observePayees and
        // reused for the rest of this resolver's life.
        val live = livePayeeIds ?: payeeRepository.observePayees().first()
            .mapTo(mutableSetOf()) { it.id }
            .also { livePayeeIds = it }
        return id in live
    }

    private suspend fun ensureNamedPayee(text: String, create: Boolean): NamedPayee {
        // Blank names return before any cache, repository or report work.
        if (text.isBlank()) return NamedPayee.Blank
        // A cache hit skips both the repository and the report, so each cached name is counted
        // only once per run.
        namedPayees[text]?.let { return it }
        // Лицо по имени получает свой ExternalRef, чтобы повторный импорт его находил.
        val ref = ExternalRef(ExternalSource.ZENMONEY, "name:$text")

        // Сначала ищем по ExternalRef, затем по имени.
        payeeRepository.findByExternalRef(ref)?.let { existing ->
            if (existing.meta.deletedAt != null) {
                // A name-keyed payee deleted here is cached as DeletedLocally and never recreated.
                report.deletedHere(EntityKind.PAYEE)
                return NamedPayee.DeletedLocally.also { namedPayees[text] = it }
            }
            report.unchanged(EntityKind.PAYEE)
            return NamedPayee.Live(existing.id).also { namedPayees[text] = it }
        }
        // A payee found by name alone is reused as it is; no ExternalRef is attached to it.
        payeeRepository.findByName(text)?.let { id ->
            report.unchanged(EntityKind.PAYEE)
            return NamedPayee.Live(id).also { namedPayees[text] = it }
        }
        // Unresolved is returned without being cached, so a later call with create true for the
        // same text can still create the payee.
        if (!create) return NamedPayee.Unresolved
        report.created(EntityKind.PAYEE)
        return NamedPayee.Live(payeeRepository.create(text, ref)).also { namedPayees[text] = it }
    }

    /** Родитель раньше потомка. */
    private fun parentsFirst(items: List<MappedCategory>): List<MappedCategory> {
        // Example: C with parent B, B with parent A, A a root, given in the order C, B, A. Pass 1
        // picks A, pass 2 picks B, pass 3 picks C, so the order is A, B, C.
        var pending = items
        // A parent absent from the batch cannot block its child; writeCategory later resolves it
        // from the map or to null.
        val batchIds = buildSet { items.forEach { add(it.zenId) } }
        val written = mutableSetOf<String>()
        val order = mutableListOf<MappedCategory>()
        while (pending.isNotEmpty()) {
            // Готова: корневая, родитель вне пачки или уже записан. Остальные — в следующий проход.
            val (ready, waiting) = pending.partition { it.parentZenId == null || it.parentZenId !in batchIds || it.parentZenId in written }
            // Прогресса нет (цикл) — дописываем остаток как есть.
            if (ready.isEmpty()) {
                // In a cycle such as X↔Y, the remaining items keep their input order. The first
                // one written finds no parent in the map and becomes a root.
                order += waiting
                break
            }
            order += ready
            written += ready.map { it.zenId }
            pending = waiting
        }
        return order
    }

    /**
     * Every zen entity shares the ZENMONEY source, so the zen id alone tells records apart within
     * a repository.
     */
    private fun zenRef(zenId: String) = ExternalRef(ExternalSource.ZENMONEY, zenId)

    // ---- сохранённые сущности → входные данные для сверки ----

    private fun Account.toInput() = AccountInput(
        name = name,
        type = type,
        currency = currency,
        inBudget = inBudget,
        archived = archived,
        startBalanceMinor = startBalance.amountMinor,
        startDate = startDate,
        loanTerms = loanTerms,
    )

    /**
     * Rebuilds an input from stored fields in the same shape as the one written, so equality
     * detects an unchanged source.
     */
    private fun Category.toInput() = CategoryInput(parentId, name, kind, archived, color, icon)
    private fun Tag.toInput() = TagInput(name, archived)

    /**
     * As built by accountOrSkip, exactly one of value and skip is non-null.
     */
    private class AccountLookup(val value: ResolvedAccount?, val skip: SkipReason?)

    /** Итог резолва лица долга: живой id либо причина, по которой долг пропускается. */
    private sealed interface Counterparty {
        // Found always carries an id used for the debt.
        data class Found(val id: PayeeId) : Counterparty
        // Missing carries the reason passed to DetailsResolution.Skipped.
        data class Missing(val reason: SkipReason) : Counterparty
    }

    /** Итог резолва лица по имени; Unresolved — лица нет, а создавать его нельзя. */
    private sealed interface NamedPayee {
        data class Live(val id: PayeeId) : NamedPayee
        /**
         * Unresolved occurs only when create is false and neither the ExternalRef nor the name
         * matched.
         */
        data object Unresolved : NamedPayee
        data object DeletedLocally : NamedPayee
        /**
         * Blank comes only from whitespace-only or empty text, checked before any lookup.
         */
        data object Blank : NamedPayee
    }
}
