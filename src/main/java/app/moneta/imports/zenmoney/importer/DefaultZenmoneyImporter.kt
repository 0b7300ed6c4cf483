/*
 * Imports a ZenMoney diff by mapping it in memory and then writing the result to the domain
 * repositories stage by stage, calling onProgress after each stage. A single ReportBuilder gathers
 * skipped entities from the mapper and from every writer. A single ReferenceResolver first writes
 * the reference data and is then passed to the operation writer, the allocation writer and the
 * balance check, so those must run after the reference stages. Warnings from the mapper, the
 * settings and the operations are merged into one list. The last-import timestamp is saved only
 * after every stage has finished.
 */
package app.moneta.imports.zenmoney.importer

import app.moneta.core.model.common.ExternalSource
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.repository.AccountRepository
import app.moneta.core.model.repository.BudgetRepository
import app.moneta.core.model.repository.CategoryRepository
import app.moneta.core.model.repository.OperationRepository
import app.moneta.core.model.repository.PayeeRepository
import app.moneta.core.model.repository.RecurringOperationRepository
import app.moneta.core.model.repository.SettingsRepository
import app.moneta.core.model.repository.TagRepository
import app.moneta.imports.zenmoney.ZenmoneyImporter
import app.moneta.imports.zenmoney.ZenmoneyMapper
import app.moneta.imports.zenmoney.dto.ZenmoneyDiff
import app.moneta.imports.zenmoney.model.ImportProgress
import app.moneta.imports.zenmoney.model.ImportReport
import app.moneta.imports.zenmoney.model.ImportStage
import app.moneta.imports.zenmoney.model.ImportWarning
import app.moneta.imports.zenmoney.model.ImportWarningKind
import app.moneta.imports.zenmoney.rates.HistoricalRatesLoader
import app.moneta.imports.zenmoney.rates.RatesLoadResult
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Оркестратор импорта: mapper разбирает [ZenmoneyDiff] в памяти, а этот класс пишет результат
 * в доменные репозитории.
 * Запись идёт в фиксированном порядке этапов: настройки → счета → категории → теги →
 * плательщики → платежи-шаблоны → операции → бюджеты → котировки → сверка остатков →
 * маркер импорта.
 *
 * [timeZone] задаёт локальное «сегодня»; [ratesLoader] загружает исторические котировки.
 */
class DefaultZenmoneyImporter(
  private val mapper: ZenmoneyMapper,
  private val accounts: AccountRepository,
  private val categories: CategoryRepository,
  private val tags: TagRepository,
  private val payees: PayeeRepository,
  private val recurring: RecurringOperationRepository,
  private val operations: OperationRepository,
  private val budget: BudgetRepository,
  private val settings: SettingsRepository,
  private val ratesLoader: HistoricalRatesLoader,
  private val clock: Clock,
  private val timeZone: TimeZone = TimeZone.currentSystemDefault(),
) : ZenmoneyImporter {

  /**
   * The selected reminder ids and the local date are used only by the mapper; every later stage
   * works on the mapper's output.
   */
  override suspend fun import(
    diff: ZenmoneyDiff,
    selectedReminderIds: Set<String>,
    onProgress: (ImportProgress) -> Unit,
  ): ImportReport {
    // «Сегодня» в часовом поясе [timeZone].
    val today = clock.now().toLocalDateTime(timeZone).date
    // Mapping runs on Dispatchers.Default and does no repository writes, so CPU-heavy parsing
    // stays off the caller's dispatcher.
    val mapped = withContext(Dispatchers.Default) {
      mapper.map(diff, selectedReminderIds, today)
    }

    val report = ReportBuilder()
    // This is a mutable copy, so settings and operation warnings can be appended without changing
    // the mapper's result.
    val warnings = mapped.warnings.toMutableList<ImportWarning>()
    // Пропуски, найденные mapper'ом, переносятся в отчёт как есть.
    mapped.skips.forEach { report.skipped(it.entity, it.reason) }
    val resolver = ReferenceResolver(accounts, categories, tags, payees, recurring, report)

    // Настройки пишутся первыми; основную валюту определяет mapper.
    val appliedSettings =
      SettingsWriter(settings).apply(mapped.mainCurrency, today)
    warnings += appliedSettings.warnings
    // Settings count as a single step, so this always reports 1 of 1.
    onProgress(ImportProgress(ImportStage.SETTINGS, 1, 1))

    // Справочники — до платежей-шаблонов и операций, они ссылаются на них.
    resolver.writeAccounts(mapped.accounts)
    // Each reference stage reports once, after its write, with completed equal to total; an empty
    // list reports 0 of 0.
    onProgress(ImportProgress(ImportStage.ACCOUNTS, mapped.accounts.size, mapped.accounts.size))

    resolver.writeCategories(mapped.categories)
    onProgress(ImportProgress(ImportStage.CATEGORIES, mapped.categories.size, mapped.categories.size))

    resolver.writeLabels(mapped.labels)
    onProgress(ImportProgress(ImportStage.LABELS, mapped.labels.size, mapped.labels.size))

    resolver.writePayees(mapped.payees)
    onProgress(ImportProgress(ImportStage.PAYEES, mapped.payees.size, mapped.payees.size))

    resolver.writeRecurring(mapped.recurring)
    onProgress(ImportProgress(ImportStage.RECURRING, mapped.recurring.size, mapped.recurring.size))

    val operationWriter = OperationWriter(operations, resolver, report)
    // Operations is the only stage whose progress is reported incrementally, through the writer's
    // callback.
    operationWriter.write(mapped.operations, mapped.deletedOperations) { completed, total ->
      onProgress(ImportProgress(ImportStage.OPERATIONS, completed, total))
    }
    // Any number of affected operations becomes a single warning that carries the count. For
    // example, 3 operations produce one warning with 3.
    if (operationWriter.recurringLinkNotUpdated > 0) {
      warnings += ImportWarning(
        ImportWarningKind.RECURRING_LINK_ONLY_ON_CREATE,
        operationWriter.recurringLinkNotUpdated,
      )
    }

    // Бюджеты — после операций.
    val allocationWriter = AllocationWriter(budget, resolver, report)
    // The start month and main currency come from the applied settings rather than from the
    // mapper, so they are the values SettingsWriter actually stored.
    val writtenAllocations = allocationWriter.write(
      mapped.allocations,
      mapped.staleAllocations,
      appliedSettings.startMonth,
      appliedSettings.mainCurrency,
    )
    // Allocations that have a zeroSkipReason are left out of the count. For example, 10
    // allocations with 2 skipped report 8 of 8.
    onProgress(
      ImportProgress(
        ImportStage.ALLOCATIONS,
        mapped.allocations.count { it.zeroSkipReason == null },
        mapped.allocations.count { it.zeroSkipReason == null },
      ),
    )

    // Исторические котировки: валюты импортированных счетов без основной.
    val rates = loadRates(
      accountCurrencies = mapped.accounts.map { it.input.currency },
      applied = appliedSettings,
      firstOperationDate = mapped.firstOperationDate,
      today = today,
    )
    // This is reported even when loadRates returned null or Unavailable.
    onProgress(ImportProgress(ImportStage.RATES, 1, 1))

    // Сверка остатков по записанным счетам.
    val balanceMismatches = BalanceCheck(accounts, resolver).check(mapped.accounts)
    onProgress(
      ImportProgress(
        ImportStage.BALANCE_CHECK,
        mapped.accounts.size,
        mapped.accounts.size,
      ),
    )

    // Импорт, упавший или прерванный раньше этой строки, не оставит маркера.
    settings.setLastImportAt(clock.now())

    // build() runs last, so the report holds the skips from every stage.
    return ImportReport(
      report.build(),
      writtenAllocations,
      balanceMismatches,
      rates,
      warnings,
    )
  }

  private suspend fun loadRates(
    accountCurrencies: List<CurrencyCode>,
    applied: AppliedSettings,
    firstOperationDate: LocalDate?,
    today: LocalDate,
  ): RatesLoadResult? {
    val mainCurrency = applied.mainCurrency
    // Without a first operation date there is no date range to load, and without a main currency
    // there is nothing to convert into.
    if (firstOperationDate == null || mainCurrency == null) return null
    // The set removes duplicates. For example, accounts in RUB, USD, USD and EUR with RUB as the
    // main currency give {USD, EUR}.
    val foreignCurrencies = accountCurrencies.filter { it != mainCurrency }.toSet()
    if (foreignCurrencies.isEmpty()) return null
    // java.util.concurrent.CancellationException is itself an Exception, so it must be caught
    // before the generic clause, or the generic clause would swallow cancellation.
    return try {
      ratesLoader.loadHistory(
        foreignCurrencies,
        mainCurrency,
        firstOperationDate,
        today,
      )
    } catch (cancel: CancellationException) {
      // Отмена корутины пробрасывается дальше.
      throw cancel
    } catch (_: Exception) {
      // Сбой загрузки котировок не прерывает импорт.
      RatesLoadResult.Unavailable
    }
  }

  /**
   * Идентификаторы напоминаний ZenMoney среди неудалённых платежей-шаблонов.
   */
  override suspend fun importedReminderIds(): Set<String> =
    recurring.observeRecurringOperations()
      .first()
      .filter { it.meta.deletedAt == null }
      .mapNotNull { operation ->
        operation.externalRef?.takeIf { it.source == ExternalSource.ZENMONEY }?.id
      }
      .toSet()
}
