package app.moneta.feature.operations.recurring.logic

import app.moneta.core.designsystem.format.RuDates
import app.moneta.core.model.account.Account
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.common.DomainException
import app.moneta.core.model.common.PeriodUnit
import app.moneta.core.model.money.CurrencyMinorUnits
import app.moneta.core.model.operation.Operation
import app.moneta.core.model.operation.OperationDetails
import app.moneta.core.model.payee.PayeeId
import app.moneta.core.model.recurring.RecurrenceRule
import app.moneta.core.model.recurring.RecurringOperation
import app.moneta.core.model.recurring.RecurringOperationInput
import app.moneta.core.model.recurring.firstDates
import app.moneta.feature.operations.entry.logic.AmountExpression
import app.moneta.feature.operations.entry.logic.AmountResult
import app.moneta.feature.operations.entry.logic.AmountSlot
import app.moneta.feature.operations.entry.logic.CategoryMode
import app.moneta.feature.operations.entry.logic.CategoryRule
import app.moneta.feature.operations.entry.logic.EntryDefaults
import app.moneta.feature.operations.entry.logic.EntryError
import app.moneta.feature.operations.entry.logic.EntryKind
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus

/**
 * Черновик формы правила регулярной операции: собирается из правила ([Companion.fromRule])
 * или разовой операции ([Companion.fromOperation]) и превращается в ввод ([toInput]).
 */
data class RecurringFormState(
    val kind: RuleKind,
    val amount: AmountExpression,
    val toAmount: AmountExpression,
    val focused: AmountSlot,
    val accountId: AccountId?,
    val toAccountId: AccountId?,
    val categoryId: CategoryId?,
    val payeeId: PayeeId?,
    val comment: String,
    /** Исходные данные долга; в [toInput] у него меняется только сумма. */
    val debt: OperationDetails.Debt?,
    val interval: PeriodUnit,
    val step: Int,
    /** Тумблер помесячного режима: `false` делит месяц на [dayStep] дней, `true` якорит к [monthDay]. */
    val calendarMonth: Boolean,
    /** Период режима по дням — хранится отдельно от [step]. */
    val dayStep: Int,
    val weekdays: Set<DayOfWeek>,
    val monthDay: Int,
    val startDate: LocalDate,
    val ending: RuleEnding,
    val endDate: LocalDate,
    val count: Int,
) {
    /** Месяц считается по дням: [dayStep] суток, а не календарными месяцами. */
    val byDays: Boolean
        get() = interval == PeriodUnit.MONTH && !calendarMonth

    /** Шаг текущего режима — тот, что меняет [withStepChange]. */
    val shownStep: Int
        get() = if (byDays) dayStep else step

    /** Долг правило несёт как расход. */
    val entryKind: EntryKind
        get() = when (kind) {
            // A debt is entered as an expense, so it shares the expense amount and account
            // handling.
            RuleKind.Expense, RuleKind.Debt -> EntryKind.Expense
            RuleKind.Income -> EntryKind.Income
            RuleKind.Transfer -> EntryKind.Transfer
        }

    /** Режим категории по виду правила и выбранным счетам; у долга категории нет. */
    fun categoryMode(accounts: List<Account>): CategoryMode {
        // A debt has no category, whatever accounts are selected.
        if (kind == RuleKind.Debt) return CategoryMode.None
        val from = accounts.firstOrNull { it.id == accountId }
        val to = accounts.firstOrNull { it.id == toAccountId }
        return CategoryRule.modeFor(entryKind, from, to)
    }

    /**
     * Переключить вид правила. Из долга и в долг правило не переключается. Остальные переходы
     * сохраняют [amount], возвращают фокус на сумму списания и при переходе в перевод
     * подставляют получателя по умолчанию.
     * @return черновик без переключения, если переход недопустим или не изменил вид.
     */
    fun withKind(newKind: RuleKind, accounts: List<Account>): RecurringFormState {
        // A debt rule never changes kind, and no rule becomes a debt. Choosing the current kind
        // returns this unchanged.
        if (kind == RuleKind.Debt || newKind == RuleKind.Debt || newKind == kind) return this
        // from is non-null only when switching into a transfer and the source account is in the
        // list.
        val from = if (newKind == RuleKind.Transfer) accounts.firstOrNull { it.id == accountId } else null
        // Получатель подставляется, если не выбран или совпал со счётом списания.
        val nextToAccount = if (from != null && (toAccountId == null || toAccountId == from.id)) {
            EntryDefaults.defaultTransferTarget(from, accounts, emptyList())?.id
        } else {
            toAccountId
        }
        return copy(
            kind = newKind,
            focused = AmountSlot.From,
            // При переходе в доход или из дохода контрагент сбрасывается.
            payeeId = if (newKind == RuleKind.Income || kind == RuleKind.Income) null else payeeId,
            toAccountId = nextToAccount,
        ).withReconciledCategory(this, accounts)
    }

    /**
     * Сменить счёт. Если у перевода этот счёт был получателем, получатель заменяется на
     * [EntryDefaults.defaultTransferTarget] — иначе перевод ушёл бы сам в себя.
     * @return черновик без перемены, если [id] уже выбран.
     */
    fun withAccount(id: AccountId, accounts: List<Account>): RecurringFormState {
        // Choosing the current account returns this without touching the destination or the
        // category.
        if (accountId == id) return this
        val from = accounts.firstOrNull { it.id == id }
        val nextToAccount = when {
            // Outside transfers, or when the new account is not in the list, the destination is
            // kept.
            kind != RuleKind.Transfer || from == null -> toAccountId
            // The destination is replaced only if it equals the newly chosen source account.
            toAccountId != id -> toAccountId
            else -> EntryDefaults.defaultTransferTarget(from, accounts, emptyList())?.id
        }
        return copy(accountId = id, toAccountId = nextToAccount).withReconciledCategory(this, accounts)
    }

    /** Сменить получателя перевода; совпадение с текущим получателем или счётом списания ничего не меняет. */
    fun withToAccount(id: AccountId, accounts: List<Account>): RecurringFormState {
        // The destination can never be set to the source account through this method.
        if (toAccountId == id || accountId == id) return this
        return copy(toAccountId = id).withReconciledCategory(this, accounts)
    }

    /** Сбрасывает категорию, если по сравнению с [old] сменился режим категории. */
    private fun withReconciledCategory(
        old: RecurringFormState,
        accounts: List<Account>,
    ): RecurringFormState {
        // The category is kept while the mode is unchanged and cleared as soon as it differs.
        if (old.categoryMode(accounts) == categoryMode(accounts)) return this
        return copy(categoryId = null)
    }

    /** Интервал. [step] при этом не сбрасываем. */
    fun withInterval(unit: PeriodUnit): RecurringFormState = copy(interval = unit)

    /** Шаг держим в `[1, MAX_STEP]`. */
    fun withStepChange(delta: Int): RecurringFormState =
        if (byDays) {
            // Only the step of the active mode changes; with dayStep 1 and delta −5 the result is
            // 1.
            copy(dayStep = (dayStep + delta).coerceIn(1, MAX_STEP))
        } else {
            copy(step = (step + delta).coerceIn(1, MAX_STEP))
        }

    /** Тумблер «в календарные месяцы» — действует только с [PeriodUnit.MONTH]. */
    fun withCalendarMonth(on: Boolean): RecurringFormState = copy(calendarMonth = on)

    /** Тумблер дня недели; последний выбранный день не снимается. */
    fun withWeekdayToggled(day: DayOfWeek): RecurringFormState =
        when {
            // Removing the only selected weekday returns this, so weekdays is never left empty.
            day in weekdays -> if (weekdays.size == 1) this else copy(weekdays = weekdays - day)
            else -> copy(weekdays = weekdays + day)
        }

    /** Число месяца в пределах `[1, LAST_DAY]`. */
    fun withMonthDay(day: Int): RecurringFormState = copy(monthDay = day.coerceIn(1, LAST_DAY))

    /**
     * Смена старта. [weekdays]/[monthDay] следуют за ней, когда были слепком прежней даты;
     * [endDate] не становится раньше нового старта.
     */
    fun withStartDate(date: LocalDate): RecurringFormState =
        copy(
            startDate = date,
            weekdays = if (weekdays == setOf(startDate.dayOfWeek)) setOf(date.dayOfWeek) else weekdays,
            monthDay = if (monthDay == startDate.day) date.day else monthDay,
            endDate = maxOf(endDate, date),
        )

    /** Род окончания; [rule] берёт только поле выбранного окончания. */
    fun withEnding(value: RuleEnding): RecurringFormState = copy(ending = value)

    /** Окончание не раньше старта. */
    fun withEndDate(date: LocalDate): RecurringFormState = copy(endDate = maxOf(date, startDate))

    /** Число повторов держим в `[1, MAX_COUNT]`. */
    fun withCountChange(delta: Int): RecurringFormState =
        copy(count = (count + delta).coerceIn(1, MAX_COUNT))

    fun withComment(text: String): RecurringFormState = copy(comment = text)

    /**
     * Правило в том виде, который уйдёт в сохранение, либо `null`, когда конструктор
     * [RecurrenceRule] отклоняет ввод.
     */
    fun rule(): RecurrenceRule? {
        // Поля невыбранного окончания в правило не идут.
        val until = endDate.takeIf { ending == RuleEnding.Date }
        val repeatCount = count.takeIf { ending == RuleEnding.Count }
        return try {
            when {
                // byDays takes priority: the rule is sent as a DAY unit with dayStep, and step,
                // weekdays and monthDay are dropped. For example, dayStep 30 means every 30 days
                // from startDate.
                byDays ->
                    RecurrenceRule(
                        startDate = startDate,
                        endDate = until,
                        unit = PeriodUnit.DAY,
                        step = dayStep,
                        count = repeatCount,
                    )
                // weekdays are passed only for the weekly unit and monthDay only for the monthly
                // one. Other units get neither.
                interval == PeriodUnit.WEEK ->
                    RecurrenceRule(
                        startDate = startDate,
                        endDate = until,
                        unit = interval,
                        step = step,
                        weekdays = weekdays,
                        count = repeatCount,
                    )
                interval == PeriodUnit.MONTH ->
                    RecurrenceRule(
                        startDate = startDate,
                        endDate = until,
                        unit = interval,
                        step = step,
                        monthDay = monthDay,
                        count = repeatCount,
                    )
                else ->
                    RecurrenceRule(
                        startDate = startDate,
                        endDate = until,
                        unit = interval,
                        step = step,
                        count = repeatCount,
                    )
            }
        } catch (_: DomainException.InvalidInput) {
            null
        }
    }

    /**
     * Ближайшие даты правила через точку, не раньше сегодня: три, для годового — две.
     * [NO_DATES], если правило не собирается или дат нет.
     */
    fun nextDates(today: LocalDate): String {
        // Dates start from the later of startDate and today, so a past start does not show
        // already-elapsed dates.
        val candidate = rule() ?: return NO_DATES
        val shown = candidate.firstDates(
            from = maxOf(startDate, today),
            n = if (interval == PeriodUnit.YEAR) YEAR_PREVIEW else PREVIEW,
        )
        // An empty result from firstDates, for example an end date before today, shows NO_DATES
        // instead of an empty string.
        return shown.takeUnless { it.isEmpty() }?.joinToString(" · ") { date ->
            when (interval) {
                // Weekly dates are prefixed with the short weekday name, because the selected
                // weekdays drive that schedule.
                PeriodUnit.WEEK -> RuDates.weekdayShort(date.dayOfWeek) + " " + RuDates.dayMonthShort(date)
                PeriodUnit.YEAR -> RuDates.dayMonthShort(date) + " " + date.year
                else -> RuDates.dayMonthShort(date)
            }
        } ?: NO_DATES
    }

    /**
     * Собранный ввод правила либо ошибка формы. [original] — правило, которое правится;
     * от него и от [hasHandled] зависит дата, с которой правило отслеживается.
     */
    fun toInput(
        accounts: List<Account>,
        original: RecurringOperation?,
        hasHandled: Boolean,
        today: LocalDate,
    ): RuleResult {
        val from = accounts.firstOrNull { it.id == accountId }
            ?: return RuleResult.Invalid(EntryError.NoAccount)
        // The amount is parsed with the minor-unit digits of the source account's currency, so the
        // same text can give different minor values in different currencies.
        val fromMinor = when (val evaluated = amount.evaluate(CurrencyMinorUnits.of(from.currency))) {
            AmountResult.Empty -> return RuleResult.Invalid(EntryError.NoAmount)
            AmountResult.NotPositive -> return RuleResult.Invalid(EntryError.NotPositive)
            AmountResult.TooLarge -> return RuleResult.Invalid(EntryError.TooLarge)
            is AmountResult.Value -> evaluated.minor
        }
        val details = when (kind) {
            RuleKind.Expense ->
                OperationDetails.Expense(
                    accountId = from.id,
                    amountMinor = fromMinor,
                    categoryId = categoryId,
                    payeeId = payeeId,
                )
            // У долга меняется только сумма, остальное берётся из [debt] как есть.
            RuleKind.Debt ->
                requireNotNull(debt).copy(amountMinor = fromMinor)
            RuleKind.Income ->
                OperationDetails.Income(
                    accountId = from.id,
                    amountMinor = fromMinor,
                    categoryId = categoryId,
                    payeeId = payeeId,
                )
            RuleKind.Transfer -> {
                val to = accounts.firstOrNull { it.id == toAccountId }
                    ?: return RuleResult.Invalid(EntryError.NoAccount)
                // toAccountId may still equal accountId here, because withKind keeps an existing
                // toAccountId when no source account is found.
                if (to.id == from.id) return RuleResult.Invalid(EntryError.SameAccount)
                // For the same currency, toAmount is ignored and the destination receives exactly
                // fromMinor.
                val toMinor = if (to.currency == from.currency) {
                    fromMinor
                } else {
                    when (val evaluated = toAmount.evaluate(CurrencyMinorUnits.of(to.currency))) {
                        AmountResult.Empty -> return RuleResult.Invalid(EntryError.NoToAmount)
                        AmountResult.NotPositive -> return RuleResult.Invalid(EntryError.NotPositive)
                        AmountResult.TooLarge -> return RuleResult.Invalid(EntryError.TooLarge)
                        is AmountResult.Value -> evaluated.minor
                    }
                }
                OperationDetails.Transfer(
                    fromAccountId = from.id,
                    fromAmountMinor = fromMinor,
                    toAccountId = to.id,
                    toAmountMinor = toMinor,
                    // Категория у перевода сохраняется только в режиме необязательной категории.
                    categoryId = if (categoryMode(accounts) == CategoryMode.TransferOptional) categoryId else null,
                )
            }
        }
        // Details are built first, so account and amount errors take precedence over a rule the
        // constructor rejects. Rejection is reported as EntryError.NotPositive.
        val rule = rule() ?: return RuleResult.Invalid(EntryError.NotPositive)
        // A new rule (original == null) gets no tracking date. An edited rule that was never
        // handled and had no tracking date also stays at null.
        val trackFrom = when {
            original == null -> null
            hasHandled || original.trackFrom != null -> {
                // Only the fields in ScheduleKey count here, so changing just the end date or the
                // count keeps original.trackFrom.
                if (scheduleChanged(original.rule, rule)) {
                    // После смены графика отслеживание начинается не раньше завтрашнего дня.
                    val previousTrackFrom = original.trackFrom ?: today.plus(1, DateTimeUnit.DAY)
                    // With today Mar 15, a previous trackFrom of Mar 20 stays Mar 20, while Mar 1
                    // or null becomes Mar 16.
                    maxOf(previousTrackFrom, today.plus(1, DateTimeUnit.DAY))
                } else {
                    // This can be null when the rule was handled but never had a tracking date.
                    original.trackFrom
                }
            }
            else -> null
        }
        // Пустой комментарий после обрезки пробелов не сохраняется.
        val comment = comment.trim().takeIf(String::isNotEmpty)
        return RuleResult.Valid(RecurringOperationInput(details, comment, rule, trackFrom))
    }

    companion object {
        /**
         * This is the upper bound for both step and dayStep in withStepChange.
         */
        const val MAX_STEP: Int = 999

        /**
         * monthDay is limited to 31 regardless of the month; shorter months are left to
         * RecurrenceRule.
         */
        const val LAST_DAY: Int = 31

        /** Шаг режима по дням по умолчанию. */
        const val DEFAULT_DAY_STEP: Int = 30

        const val MAX_COUNT: Int = 999

        /** Окончание по умолчанию — через столько месяцев после старта. */
        private const val DEFAULT_END_MONTHS: Int = 6

        /** Число дат в превью; для годового интервала — [YEAR_PREVIEW]. */
        private const val PREVIEW = 3
        /**
         * Yearly previews show two dates, each with its year appended.
         */
        private const val YEAR_PREVIEW = 2

        /** Пунктир вместо дат. */
        private const val NO_DATES = "—"

        /**
         * This count is used whenever the source rule has no count, so it is prefilled for the
         * Count ending.
         */
        private const val DEFAULT_COUNT = 12

        /** Знаков после запятой, если счёт не найден. */
        private const val DEFAULT_DIGITS = 2

        /** Знаков после запятой в валюте счёта [accountId]. */
        private fun fromRuleDigits(accounts: List<Account>, accountId: AccountId): Int {
            // If the account is missing from the list, the amount is still formatted, using
            // DEFAULT_DIGITS.
            val account = accounts.firstOrNull { it.id == accountId }
            return if (account != null) {
                CurrencyMinorUnits.of(account.currency)
            } else {
                DEFAULT_DIGITS
            }
        }

        /**
         * Same lookup as fromRuleDigits, with DEFAULT_DIGITS when the account is missing.
         */
        private fun fromOperationDigits(accounts: List<Account>, accountId: AccountId): Int {
            val account = accounts.firstOrNull { it.id == accountId }
            return if (account != null) {
                CurrencyMinorUnits.of(account.currency)
            } else {
                DEFAULT_DIGITS
            }
        }

        /** Новый черновик: ежемесячный расход со стартом [today]. */
        fun new(today: LocalDate, accountId: AccountId?): RecurringFormState =
            base(RuleKind.Expense, accountId, today, PeriodUnit.MONTH)

        /** Черновик для правки существующего правила. */
        fun fromRule(rule: RecurringOperation, accounts: List<Account>): RecurringFormState {
            // The Expense kind from base is always overwritten below by the details branch.
            val source = rule.rule
            // interval comes straight from the stored unit and calendarMonth stays true. A DAY
            // rule therefore loads as interval DAY, not as the by-days month mode.
            val base = base(RuleKind.Expense, null, source.startDate, source.unit)
            val common = base.copy(
                comment = rule.comment.orEmpty(),
                step = source.step,
                weekdays = source.effectiveWeekdays,
                monthDay = source.effectiveMonthDay,
                ending = when {
                    // If both endDate and count are set, the date wins.
                    source.endDate != null -> RuleEnding.Date
                    source.count != null -> RuleEnding.Count
                    else -> RuleEnding.Never
                },
                endDate = source.endDate ?: defaultEndDate(source.startDate),
                count = source.count ?: DEFAULT_COUNT,
            )
            return when (val details = rule.details) {
                is OperationDetails.Expense ->
                    common.copy(
                        kind = RuleKind.Expense,
                        amount = AmountExpression.ofMinor(details.amountMinor, fromRuleDigits(accounts, details.accountId)),
                        accountId = details.accountId,
                        categoryId = details.categoryId,
                        payeeId = details.payeeId,
                    )
                is OperationDetails.Income ->
                    common.copy(
                        kind = RuleKind.Income,
                        amount = AmountExpression.ofMinor(details.amountMinor, fromRuleDigits(accounts, details.accountId)),
                        accountId = details.accountId,
                        categoryId = details.categoryId,
                        payeeId = details.payeeId,
                    )
                is OperationDetails.Transfer ->
                    common.copy(
                        kind = RuleKind.Transfer,
                        amount = AmountExpression.ofMinor(details.fromAmountMinor, fromRuleDigits(accounts, details.fromAccountId)),
                        toAmount = AmountExpression.ofMinor(details.toAmountMinor, fromRuleDigits(accounts, details.toAccountId)),
                        accountId = details.fromAccountId,
                        toAccountId = details.toAccountId,
                        categoryId = details.categoryId,
                    )
                is OperationDetails.Debt ->
                    common.copy(
                        kind = RuleKind.Debt,
                        amount = AmountExpression.ofMinor(details.amountMinor, fromRuleDigits(accounts, details.accountId)),
                        accountId = details.accountId,
                        debt = details,
                    )
            }
        }

        /**
         * Черновик правила по разовой операции: старт — первая дата серии с шагом [step]
         * от даты операции, не раньше [today].
         */
        fun fromOperation(
            operation: Operation,
            unit: PeriodUnit,
            step: Int,
            today: LocalDate,
            accounts: List<Account>,
        ): RecurringFormState {
            // A step of zero or less would never move the candidate forward, and the loop would
            // not end while the operation date is before today.
            val coerced = step.coerceAtLeast(1)
            // Each candidate is computed from the operation date as date + step × steps, not by
            // adding one step to the previous candidate. This avoids month-end drift: Jan 31 + 2
            // months gives Mar 31, while stepping Jan 31 → Feb 28 → Mar 28 would not.
            var steps = 1
            var rollDate = operation.date.plus(coerced, dateUnit(unit))
            // The loop stops at the first candidate on or after today, and that candidate is
            // always at least one step past the operation date. For example, an operation on Jan
            // 10 with a monthly step of 1 and today Mar 15 gives Feb 10 and Mar 10, then stops at
            // Apr 10.
            while (rollDate < today) {
                steps += 1
                rollDate = operation.date.plus(coerced * steps, dateUnit(unit))
            }
            val base = base(RuleKind.Expense, null, rollDate, unit)
            // weekdays and monthDay come from the operation date, not from rollDate. For example,
            // an operation on Jan 31 rolled one month gives a start of Feb 28 or 29, but monthDay
            // stays 31.
            val common = base.copy(
                step = coerced,
                weekdays = setOf(operation.date.dayOfWeek),
                monthDay = operation.date.day,
                comment = operation.comment.orEmpty(),
            )
            return when (val details = operation.details) {
                is OperationDetails.Expense ->
                    common.copy(
                        amount = AmountExpression.ofMinor(details.amountMinor, fromOperationDigits(accounts, details.accountId)),
                        accountId = details.accountId,
                        categoryId = details.categoryId,
                        payeeId = details.payeeId,
                    )
                is OperationDetails.Income ->
                    common.copy(
                        kind = RuleKind.Income,
                        amount = AmountExpression.ofMinor(details.amountMinor, fromOperationDigits(accounts, details.accountId)),
                        accountId = details.accountId,
                        categoryId = details.categoryId,
                        payeeId = details.payeeId,
                    )
                is OperationDetails.Transfer ->
                    common.copy(
                        kind = RuleKind.Transfer,
                        amount = AmountExpression.ofMinor(details.fromAmountMinor, fromOperationDigits(accounts, details.fromAccountId)),
                        toAmount = AmountExpression.ofMinor(details.toAmountMinor, fromOperationDigits(accounts, details.toAccountId)),
                        accountId = details.fromAccountId,
                        toAccountId = details.toAccountId,
                        categoryId = details.categoryId,
                    )
                is OperationDetails.Debt ->
                    common.copy(
                        kind = RuleKind.Debt,
                        amount = AmountExpression.ofMinor(details.amountMinor, fromOperationDigits(accounts, details.accountId)),
                        accountId = details.accountId,
                        debt = details,
                    )
            }
        }

        /**
         * This uses kotlinx.datetime month arithmetic, which clamps to the month's last day: Aug
         * 31 + 6 months is Feb 28 or 29, while Jan 31 gives Jul 31.
         */
        private fun defaultEndDate(start: LocalDate): LocalDate = start.plus(DEFAULT_END_MONTHS, DateTimeUnit.MONTH)

        private fun base(
            kind: RuleKind,
            accountId: AccountId?,
            startDate: LocalDate,
            interval: PeriodUnit,
        ): RecurringFormState =
            RecurringFormState(
                kind = kind,
                amount = AmountExpression(),
                toAmount = AmountExpression(),
                focused = AmountSlot.From,
                accountId = accountId,
                toAccountId = null,
                categoryId = null,
                payeeId = null,
                comment = "",
                debt = null,
                interval = interval,
                step = 1,
                calendarMonth = true,
                dayStep = DEFAULT_DAY_STEP,
                weekdays = setOf(startDate.dayOfWeek),
                monthDay = startDate.day,
                startDate = startDate,
                ending = RuleEnding.Never,
                endDate = defaultEndDate(startDate),
                count = DEFAULT_COUNT,
            )

        private fun dateUnit(unit: PeriodUnit): DateTimeUnit.DateBased =
            when (unit) {
                PeriodUnit.DAY -> DateTimeUnit.DAY
                PeriodUnit.WEEK -> DateTimeUnit.WEEK
                PeriodUnit.MONTH -> DateTimeUnit.MONTH
                PeriodUnit.YEAR -> DateTimeUnit.YEAR
            }

        /** Параметры графика, по которым сравниваются два правила. */
        private data class ScheduleKey(
            val unit: PeriodUnit,
            val step: Int,
            val weekdays: Set<DayOfWeek>?,
            val monthDay: Int?,
            val startDate: LocalDate,
        )

        /** Дни недели учитываются только у недельного графика, число — только у месячного. */
        private fun key(rule: RecurrenceRule): ScheduleKey =
            ScheduleKey(
                unit = rule.unit,
                step = rule.step,
                weekdays = rule.effectiveWeekdays.takeIf { rule.unit == PeriodUnit.WEEK },
                monthDay = rule.effectiveMonthDay.takeIf { rule.unit == PeriodUnit.MONTH },
                startDate = rule.startDate,
            )

        private fun scheduleChanged(old: RecurrenceRule, rule: RecurrenceRule): Boolean = key(old) != key(rule)
    }
}
