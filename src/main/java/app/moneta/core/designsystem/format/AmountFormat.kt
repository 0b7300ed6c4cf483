package app.moneta.core.designsystem.format

import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.CurrencyMinorUnits
import app.moneta.core.model.money.Money

/** Разделитель разрядов в суммах: тонкий пробел и word joiner. */
internal const val THOUSANDS_SEPARATOR: String = "\u2009\u2060"

/** Знак минус — типографский «−», а не дефис. */
internal const val MINUS: Char = '\u2212'

/** Разделитель разрядов в поле ввода — шестая шпация. */
internal const val INPUT_THOUSANDS_SEPARATOR: String = "\u2006"

/** Неразрывный пробел между числом и символом валюты — «15 000 ֏», а не «15 000֏». */
internal const val NBSP = '\u00A0'

/** Символы валют; прочие валюты показываются кодом. */
private val symbols = mapOf(
    "AMD" to "֏",
    "USD" to "$",
    "EUR" to "€",
    "RUB" to "₽",
    "GBP" to "£",
    "KZT" to "₸",
    "UAH" to "₴",
    "TRY" to "₺",
    "JPY" to "¥",
    "GEL" to "₾",
)

/** Валюты, у которых минорные единицы не показываются, если они все нулевые. */
private val hideZeroMinor = setOf("AMD")

/** Символ валюты; неизвестная валюта показывается своим кодом. */
fun currencySymbol(currency: CurrencyCode): String = symbols[currency.value] ?: currency.value

fun formatAmount(exactMinor: Long, currency: CurrencyCode, sign: AmountSign, wholeUnits: Boolean = false): String {
    // Сумма сначала округляется до целых: и модуль, и тысячные разряды идут уже от округлённого числа.
    val exactMinor = if (wholeUnits) roundToWholeUnits(exactMinor, currency) else exactMinor
    val isNegative = exactMinor < 0
    // Taking the sign off the decimal string avoids abs(), which overflows for Long.MIN_VALUE.
    val abs = exactMinor.toString().removePrefix("-")
    val minorUnits = CurrencyMinorUnits.of(currency)
    // Pads to at least one whole digit. With 2 minor units, 5 becomes "005", so whole is "0" and
    // frac is "05". With 0 minor units, frac is empty and whole is all digits.
    val padded = abs.padStart(minorUnits + 1, '0')
    val whole = padded.dropLast(minorUnits)
    val frac = padded.takeLast(minorUnits)
    // For AMD, an all-zero fraction is dropped: 150000 minor prints "1 500 ֏". A non-zero fraction
    // still prints. wholeUnits always drops the fraction.
    val hasFraction = !wholeUnits && minorUnits > 0 && !(currency.value in hideZeroMinor && frac.all { it == '0' })

    val signStr = when (sign) {
        AmountSign.Minus -> "$MINUS"
        AmountSign.Plus -> "+"
        AmountSign.None -> ""
        AmountSign.Auto -> if (isNegative) "$MINUS" else ""
        // Zero gets no sign here. Minus and Plus print their sign whatever the value is, and the
        // digits are always the absolute value.
        AmountSign.Explicit -> if (!isNegative && exactMinor > 0) "+" else if (isNegative) "$MINUS" else ""
    }

    return buildString {
        append(signStr)
        append(groupThousands(whole))
        if (hasFraction) {
            append(',')
            append(frac)
        }
        // The non-breaking space stops a line break between the digits and the symbol.
        append(NBSP)
        append(currencySymbol(currency))
    }
}

fun formatAmount(money: Money, sign: AmountSign, wholeUnits: Boolean = false): String =
    formatAmount(money.amountMinor, money.currency, sign, wholeUnits)

/** Округляет минорные единицы до целых. Округление от нуля: 99,5 → 100, −99,5 → −100. */
internal fun roundToWholeUnits(amountMinor: Long, currency: CurrencyCode): Long {
    val minorUnits = CurrencyMinorUnits.of(currency)
    val factor = (1..minorUnits).fold(1L) { acc, _ -> acc * 10L }
    val abs = kotlin.math.abs(amountMinor)
    // Adding half a unit before the integer division rounds half away from zero. With factor 100,
    // 9950 gives (9950 + 50) / 100 * 100 = 10000. With 0 minor units, factor is 1 and the value is
    // unchanged.
    val rounded = ((abs + factor / 2) / factor) * factor
    return if (amountMinor < 0) -rounded else rounded
}

/**
 * Chunks are cut from the right, so only the leftmost group can be short: "1234567" becomes "1 234
 * 567".
 */
internal fun groupThousands(digits: String, separator: String = THOUSANDS_SEPARATOR): String =
    digits.reversed().chunked(3).map { it.reversed() }.reversed().joinToString(separator)

/**
 * Extension form of [groupThousands]. It takes no separator, so inside an extension on String a
 * plain `groupThousands(digits)` still calls the function above.
 */
@JvmName("groupThousandsOf")
internal fun String.groupThousands(): String = groupThousands(this)

/**
 * Сумма для поля ввода: разделитель разрядов заменяется на [INPUT_THOUSANDS_SEPARATOR].
 */
internal fun toInputAmountText(formatted: String): String =
    formatted.replace(THOUSANDS_SEPARATOR, INPUT_THOUSANDS_SEPARATOR)
