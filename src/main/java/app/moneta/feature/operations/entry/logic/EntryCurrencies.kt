package app.moneta.feature.operations.entry.logic

import app.moneta.core.designsystem.format.currencySymbol
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.operation.Operation
import app.moneta.core.model.operation.OperationDetails

/**
 * Pure functions for the entry screen's currency surfaces. Kept Compose-free so the recents,
 * the editorial dictionary and the sheet ordering are unit-testable.
 */
private const val RECENT_LIMIT = 3

/** Editorial currency dictionary for the sheet's "remaining" section: lowercase
 *  Russian names, in editorial order. */
val ENTRY_CURRENCIES: List<Pair<CurrencyCode, String>> = listOf(
    CurrencyCode("USD") to "доллар США",
    CurrencyCode("EUR") to "евро",
    CurrencyCode("RUB") to "российский рубль",
    CurrencyCode("GEL") to "грузинский лари",
    CurrencyCode("GBP") to "фунт стерлингов",
    CurrencyCode("CHF") to "швейцарский франк",
    CurrencyCode("CNY") to "китайский юань",
    CurrencyCode("JPY") to "японская иена",
    CurrencyCode("KZT") to "казахстанский тенге",
    CurrencyCode("UAH") to "украинская гривна",
    CurrencyCode("TRY") to "турецкая лира",
    CurrencyCode("AED") to "дирхам ОАЭ",
    CurrencyCode("AMD") to "армянский драм",
)

/**
 * The most recently used *foreign* currencies (up to 3), derived from the original amounts of
 * expense and income [operations]. The account currency is excluded.
 * Most-recent first by the operation date, with creation time breaking same-day ties.
 */
fun recentCurrencies(operations: List<Operation>, accountCurrency: CurrencyCode): List<CurrencyCode> =
    operations
        .mapNotNull { op ->
            val original = when (val d = op.details) {
                is OperationDetails.Expense -> d.original
                is OperationDetails.Income -> d.original
                else -> null
            } ?: return@mapNotNull null
            // The operation stays paired with its currency so the sort can use its date. For USD
            // today, RUB (account), USD yesterday and EUR, the result is [USD, EUR], since
            // distinct keeps the newest occurrence.
            op to original.currency
        }
        .sortedWith(
            compareByDescending<Pair<Operation, CurrencyCode>> { it.first.date }
                .thenByDescending { it.first.meta.createdAt },
        )
        .map { it.second }
        .filter { it != accountCurrency }
        .distinct()
        .take(RECENT_LIMIT)

/**
 * Build the currency-sheet rows: the account currency first, then the recent foreign
 * currencies (badged «недавняя»), then the remaining dictionary currencies.
 */
fun currencySheet(
    accountCurrency: CurrencyCode,
    recent: List<CurrencyCode>,
    selected: CurrencyCode,
): List<CurrencySheetRow> {
    val dict = ENTRY_CURRENCIES.toMap()
    // Re-filtering keeps the account currency listed once and the recents at three or fewer, even
    // when the caller passes an unfiltered list. Filtering before take stops the account currency
    // from using up a slot.
    val recentSet = recent.filter { it != accountCurrency }.distinct().take(RECENT_LIMIT)
    val remaining = ENTRY_CURRENCIES
        .map { it.first }
        .filter { it != accountCurrency && it !in recentSet }

    fun row(code: CurrencyCode, title: String) =
        CurrencySheetRow(code = code, avatar = currencySymbol(code), caption = title, selected = code == selected)

    return buildList {
        add(row(accountCurrency, "валюта счёта — одна сумма"))
        // A recent code missing from the dictionary gets its raw code as the title, with no
        // «недавняя» badge.
        recentSet.forEach { code ->
            val title = dict[code]?.let { "$it · недавняя" } ?: code.value
            add(row(code, title))
        }
        // getValue cannot throw here, because remaining is drawn only from ENTRY_CURRENCIES keys.
        remaining.forEach { add(row(it, dict.getValue(it))) }
    }
}
