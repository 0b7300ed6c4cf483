/*
 * Builds the calculator screen state from official (CBA) rates, the typed expression, the chosen
 * source currency and optional bank quotes. Each currency's factor comes from rateOf, which uses 1
 * for AMD, then the active bank's sell quote, then the CBA rate. buildCalculatorState evaluates
 * the expression once and derives one row per other currency. Each row holds a converted amount
 * and a cross-rate sub-line, tagged when it falls back to CBA or market data. bankQuotes picks a
 * bank's rate type and sell map, which callers pass in as BankQuotes. loadingCalculatorState
 * covers the period before rates arrive.
 */
package app.moneta.feature.currency.calculator

import app.moneta.core.designsystem.format.currencySymbol
import app.moneta.core.designsystem.mapping.bankName
import app.moneta.core.designsystem.mapping.usesRateAm
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.FixedDecimal
import app.moneta.core.model.rate.Bank
import app.moneta.core.model.rate.BankRate
import app.moneta.core.model.rate.BankRateType
import app.moneta.core.model.rate.ExchangeRate
import app.moneta.core.model.rate.RateSource
import app.moneta.core.rates.RatesCalendar
import app.moneta.feature.currency.ui.formatDate
import kotlinx.datetime.LocalDate

/**
 * Calculator screen state.
 *
 * @property source the source currency.
 * @property sourceLabel the preview line.
 * @property valueText the large readout.
 * @property expressionText the in-flight expression; `null` when idle.
 * @property rateDate date of the rates, or null.
 * @property today reference date used to render the rate-date label.
 * @property rows one entry per currency.
 * @property loading whether the rates load is in flight.
 */
data class CalculatorState(
    val source: CurrencyCode,
    val sourceLabel: String,
    val sourceSign: String,
    val valueText: String,
    val expressionText: String?,
    val rateDate: LocalDate?,
    val today: LocalDate,
    val rows: List<CalcRow>,
    val loading: Boolean = false,
    /** Where the factors come from. */
    val rateSource: CalcRateSource = CalcRateSource.Cba,
    /** Picker rows. */
    val sourceOptions: List<CalcSourceOptionUi> = emptyList(),
    /** Current source's display name. */
    val sourceName: String = "ЦБ Армении",
    /** Current source's caption. */
    val sourceCaption: String = "",
    val rateAm: Boolean = false,
)

/**
 * Added to a row's sub-line only while a bank is active and at least one non-AMD leg of that row
 * fell back to a CBA rate.
 */
private const val CBA_SUFFIX = " · ЦБ"
/**
 * Shown when a bank is selected but no quotes for that bank were supplied.
 */
private const val NO_BANK_RATE_CAPTION = "курса банка ещё нет — по ЦБ"
const val SOURCE_CBA_NAME = "ЦБ Армении"

/** Состояние на время загрузки курсов: строк ещё нет. */
fun loadingCalculatorState(expression: CalcExpression, today: LocalDate): CalculatorState {
    // The expression is still evaluated so the readout tracks typing during loading, while rows
    // stay empty and the rate date stays null.
    val result = expression.evaluate()
    return CalculatorState(
        source = RatesCalendar.AMD,
        sourceLabel = "Сумма",
        sourceSign = "",
        valueText = fieldValueText(expression, result),
        expressionText = expressionText(expression),
        rateDate = null,
        today = today,
        rows = emptyList(),
        loading = true,
    )
}

/** Валюта-источник по умолчанию: первая с загруженным курсом из [rates], иначе AMD. */
fun defaultCalcSource(rates: Map<CurrencyCode, ExchangeRate?>): CurrencyCode =
    rates.entries.firstOrNull { it.value != null }?.key ?: RatesCalendar.AMD

/** Собирает состояние калькулятора из загруженных ЦБ-курсов и выбранного источника курсов. */
fun buildCalculatorState(
    rates: Map<CurrencyCode, ExchangeRate?>,
    expression: CalcExpression,
    source: CurrencyCode,
    today: LocalDate,
    bank: BankQuotes? = null,
    rateSource: CalcRateSource = CalcRateSource.Cba,
    sourceOptions: List<CalcSourceOptionUi> = emptyList(),
): CalculatorState {
    // Bank quotes count only if the selected source is a Bank and it is the same bank. For
    // example, quotes for a bank passed while the source is Cba give null, so every factor comes
    // from CBA.
    val activeBank = bank?.takeIf { rateSource is CalcRateSource.Bank && rateSource.bank == bank.bank }
    // Список валют: AMD плюс все валюты из курсов; валюта-источник в строки не попадает.
    val catalog: List<CurrencyCode> = listOf(RatesCalendar.AMD) + rates.keys
    val result = expression.evaluate()

    // Курс валюты-источника к AMD.
    val sourceQuote = rateOf(source, rates, activeBank)

    val rows =
        catalog
            .filter { it != source }
            .map { currency ->
                val quote = rateOf(currency, rates, activeBank)
                // enabled reflects only this row's own quote. A row whose quote exists stays
                // enabled without an amount when only the source quote is missing.
                if (quote == null || sourceQuote == null) {
                    // Курса ещё нет (грузится или ошибка) — не считаем, честный плейсхолдер.
                    CalcRow(currency, "курса ещё нет", null, enabled = quote != null)
                } else {
                    // Сумма в валюте строки, округлённая до её числа знаков; при делении на ноль суммы нет.
                    fun convertedValue(): String? {
                        val precision = rowDecimals(currency)
                        val amount =
                            when (result) {
                                // Returns from convertedValue, so the row keeps its cross-rate
                                // sub-line but has a null amount.
                                CalcResult.DivisionByZero -> return null
                                is CalcResult.Value ->
                                    convert(
                                        value = result.value,
                                        srcRate = sourceQuote.value.scaled,
                                        dstRate = quote.value.scaled,
                                        decimals = precision,
                                    )
                                // An empty expression is converted as zero, so rows still get a
                                // formatted amount rather than null.
                                CalcResult.Empty ->
                                    convert(Rational.of(0), sourceQuote.value.scaled, quote.value.scaled, precision)
                            }
                        return formatRowAmount(amount, precision, currency)
                    }
                    // Lists the legs priced from CBA data. AMD is dropped because its factor is
                    // the constant 1, and bank-priced legs are dropped too. Example: source USD
                    // with a bank quote and row EUR with none gives [EUR], so the row is tagged "
                    // · ЦБ".
                    val cbaLegs =
                        listOf(
                            currency to quote,
                            source to sourceQuote,
                        ).filter { (code, q) -> code != RatesCalendar.AMD && !q.bank }
                    val cbaSuffix = if (activeBank != null && cbaLegs.isNotEmpty()) CBA_SUFFIX else ""
                    // Unlike the CBA suffix, this one does not depend on an active bank; any CBA
                    // leg whose RateSource is MARKET adds it.
                    val marketSuffix = if (cbaLegs.any { (_, q) -> q.source == RateSource.MARKET }) " · рыночный" else ""
                    CalcRow(
                        currency = currency,
                        sub =
                            "${crossRateText(source, sourceQuote.value.scaled, currency, quote.value.scaled)}" +
                                cbaSuffix + marketSuffix,
                        amount = convertedValue(),
                        enabled = true,
                    )
                }
            }
    // rateDate is the latest date across all loaded CBA rates, even while bank quotes drive the
    // rows.
    return CalculatorState(
        source = source,
        sourceLabel = "Сумма в ${source.value}",
        sourceSign = currencySymbol(source),
        valueText = fieldValueText(expression, result),
        expressionText = expressionText(expression),
        // Самая поздняя дата среди загруженных курсов.
        rateDate = rates.values.filterNotNull().maxOfOrNull { it.date },
        today = today,
        rows = rows,
        rateSource = rateSource,
        sourceOptions = sourceOptions,
        sourceName = (rateSource as? CalcRateSource.Bank)?.let { bankName(it.bank) } ?: SOURCE_CBA_NAME,
        sourceCaption = sourceCaption(rateSource, activeBank, rates, today),
        rateAm = rateSource is CalcRateSource.Bank && activeBank != null && usesRateAm(rateSource.bank),
    )
}

/**
 * Receives activeBank, so a selected bank with non-matching or absent quotes gets
 * NO_BANK_RATE_CAPTION. Cba shows the latest CBA date, or a bare label when no rate is loaded.
 */
private fun sourceCaption(
    rateSource: CalcRateSource,
    bank: BankQuotes?,
    rates: Map<CurrencyCode, ExchangeRate?>,
    today: LocalDate,
): String =
    when (rateSource) {
        CalcRateSource.Cba ->
            rates.values.filterNotNull().maxOfOrNull { it.date }?.let { "официальный на ${formatDate(it, today)}" }
                ?: "официальный"
        is CalcRateSource.Bank ->
            if (bank == null) {
                NO_BANK_RATE_CAPTION
            } else {
                // Any type other than CARD is labelled non-cash; bankQuotes only ever produces
                // CARD or NONCASH.
                val type = if (bank.type == BankRateType.CARD) "карточный" else "безналичный"
                "$type, продажа · ${formatDate(bank.date, today)}"
            }
    }

/**
 * Resolution order is AMD as 1, then bank sell, then CBA rate; null when none applies.
 * Bank-derived quotes carry no RateSource.
 */
private fun rateOf(
    currency: CurrencyCode,
    rates: Map<CurrencyCode, ExchangeRate?>,
    bank: BankQuotes?,
): Quote? {
    if (currency == RatesCalendar.AMD) return Quote(ONE, source = null, bank = false)
    bank?.sell?.get(currency)?.let { return Quote(it, source = null, bank = true) }
    rates[currency]?.let { return Quote(it.rate, source = it.source, bank = false) }
    return null
}

private data class Quote(
    val value: FixedDecimal,
    val source: RateSource?,
    val bank: Boolean,
)

private val ONE = FixedDecimal.parse("1")

/**
 * Prefers CARD whenever any CARD entry has a sell price, otherwise NONCASH, and returns null if
 * neither type has one.
 */
fun bankQuotes(
    bank: Bank,
    date: LocalDate,
    snapshot: List<BankRate>,
): BankQuotes? {
    val type =
        listOf(BankRateType.CARD, BankRateType.NONCASH).firstOrNull { type ->
            snapshot.any { it.type == type && it.sell != null }
        } ?: return null
    /**
     * Only entries of the chosen type with a non-null sell are kept. If a currency repeats, toMap
     * keeps the last one.
     */
    return BankQuotes(
        bank = bank,
        type = type,
        date = date,
        sell =
            snapshot
                .filter { it.type == type }
                .mapNotNull { rate -> rate.sell?.let { rate.currency to it } }
                .toMap(),
    )
}
