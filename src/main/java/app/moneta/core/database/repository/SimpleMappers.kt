/*
 * Turns rows of the generated database classes into domain models, with one extension per table.
 * Each mapper parses string ids into typed UUID ids, text dates into date types and enum names
 * with valueOf. Each one also builds metadata from its four audit columns through metaOf. All
 * mappers except the exchange-rate one build the external reference through externalRefOf.
 * Operations and recurring operations hand their detail columns to detailsFromColumns. Recurring
 * weekdays are stored as a comma list written by toDbWeekdays and read back by toWeekdays.
 */
package app.moneta.core.database.repository

import app.moneta.core.database.Budget_allocation
import app.moneta.core.database.Exchange_rate
import app.moneta.core.database.Recurring_operation
import app.moneta.core.database.internal.externalRefOf
import app.moneta.core.database.internal.metaOf
import app.moneta.core.database.internal.toBool
import app.moneta.core.database.internal.toLocalDate
import app.moneta.core.database.internal.toUuid
import app.moneta.core.database.internal.toYearMonth
import app.moneta.core.model.budget.BudgetAllocation
import app.moneta.core.model.budget.BudgetAllocationId
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.common.PeriodUnit
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.FixedDecimal
import app.moneta.core.model.money.Money
import app.moneta.core.model.operation.Operation
import app.moneta.core.model.operation.OperationId
import app.moneta.core.model.payee.Payee
import app.moneta.core.model.payee.PayeeId
import app.moneta.core.model.rate.ExchangeRate
import app.moneta.core.model.rate.ExchangeRateId
import app.moneta.core.model.rate.RateSource
import app.moneta.core.model.recurring.RecurrenceRule
import app.moneta.core.model.recurring.RecurringOperation
import app.moneta.core.model.recurring.RecurringOperationId
import app.moneta.core.model.tag.Tag
import app.moneta.core.model.tag.TagId
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.isoDayNumber

/**
 * The receiver is fully qualified because the simple name Payee refers to the imported domain
 * class, and the generated row class has the same name.
 */
internal fun app.moneta.core.database.Payee.toDomain(): app.moneta.core.model.payee.Payee = Payee(
    id = PayeeId(id.toUuid()),
    name = name,
    externalRef = externalRefOf(external_source, external_id),
    meta = metaOf(created_at, updated_at, deleted_at, author_id),
)

/**
 * archived goes through toBool, so the column holds something other than a Kotlin Boolean. The
 * same name clash as for payees requires the qualified receiver.
 */
internal fun app.moneta.core.database.Tag.toDomain(): app.moneta.core.model.tag.Tag = Tag(
    id = TagId(id.toUuid()),
    name = name,
    archived = archived.toBool(),
    externalRef = externalRefOf(external_source, external_id),
    meta = metaOf(created_at, updated_at, deleted_at, author_id),
)

/**
 * The row carries no tags. The caller must load the operation's tag ids itself and pass them in.
 * All ten detail columns, including the original amount, original currency and conversion source,
 * go to detailsFromColumns.
 */
internal fun app.moneta.core.database.Operation.toDomain(tagIds: Set<TagId>): Operation = Operation(
    id = OperationId(id.toUuid()),
    date = date.toLocalDate(),
    details = detailsFromColumns(
        kind = kind,
        outcomeAccountId = outcome_account_id,
        outcomeAmount = outcome_amount,
        incomeAccountId = income_account_id,
        incomeAmount = income_amount,
        categoryId = category_id,
        payeeId = payee_id,
        originalAmount = original_amount,
        originalCurrency = original_currency,
        conversionSource = conversion_source,
    ),
    comment = comment,
    tagIds = tagIds,
    recurringOperationId = recurring_operation_id?.let { RecurringOperationId(it.toUuid()) },
    originalPayee = original_payee,
    externalRef = externalRefOf(external_source, external_id),
    meta = metaOf(created_at, updated_at, deleted_at, author_id),
)

/**
 * Only the seven base detail columns are passed, so the original money and conversion source come
 * back null for recurring operations. Weekdays are parsed from the comma list written by
 * toDbWeekdays. For example, "1,5" becomes Monday and Friday, and a null or empty column gives an
 * empty set.
 */
internal fun Recurring_operation.toDomain(): RecurringOperation = RecurringOperation(
    id = RecurringOperationId(id.toUuid()),
    details = detailsFromColumns(
        kind = kind,
        outcomeAccountId = outcome_account_id,
        outcomeAmount = outcome_amount,
        incomeAccountId = income_account_id,
        incomeAmount = income_amount,
        categoryId = category_id,
        payeeId = payee_id,
    ),
    comment = comment,
    rule = RecurrenceRule(
        startDate = start_date.toLocalDate(),
        endDate = end_date?.toLocalDate(),
        unit = PeriodUnit.valueOf(interval_unit),
        step = interval_step.toInt(),
        weekdays = weekdays.toWeekdays(),
        monthDay = month_day?.toInt(),
        count = occurrence_count?.toInt(),
    ),
    externalRef = externalRefOf(external_source, external_id),
    meta = metaOf(created_at, updated_at, deleted_at, author_id),
    trackFrom = track_from?.toLocalDate(),
)

/**
 * Сериализует набор дней в колонку `weekdays` (разделитель — `,`, значения ISO 1..7 по возрастанию, `null` —
 * пустой набор).
 */
internal fun Set<DayOfWeek>.toDbWeekdays(): String? =
    if (isEmpty()) null else map { it.isoDayNumber }.sorted().joinToString(",")

/** Парсит колонку `weekdays`; `null` и пустая строка — пустой набор (формат см. [toDbWeekdays]). */
private fun String?.toWeekdays(): Set<DayOfWeek> =
    this?.split(',')?.filter { !it.isBlank() }?.map { DayOfWeek(it.trim().toInt()) }
        ?.toSet()
        ?: emptySet()

/**
 * The amount column and the row's currency code are combined into Money. The month is parsed with
 * toYearMonth rather than toLocalDate.
 */
internal fun Budget_allocation.toDomain(): BudgetAllocation = BudgetAllocation(
    id = BudgetAllocationId(id.toUuid()),
    categoryId = CategoryId(category_id.toUuid()),
    month = month.toYearMonth(),
    amount = Money(amount, CurrencyCode(currency)),
    externalRef = externalRefOf(external_source, external_id),
    meta = metaOf(created_at, updated_at, deleted_at, author_id),
)

/**
 * Exchange rates carry metadata but no external reference. The rate column is wrapped in
 * FixedDecimal unchanged. An unknown source name makes RateSource.valueOf throw
 * IllegalArgumentException.
 */
internal fun Exchange_rate.toDomain(): ExchangeRate = ExchangeRate(
    id = ExchangeRateId(id.toUuid()),
    date = date.toLocalDate(),
    base = CurrencyCode(base_currency),
    quote = CurrencyCode(quote_currency),
    rate = FixedDecimal(rate),
    source = RateSource.valueOf(source),
    meta = metaOf(created_at, updated_at, deleted_at, author_id),
)
