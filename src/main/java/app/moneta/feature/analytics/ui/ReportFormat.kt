package app.moneta.feature.analytics.ui

import app.moneta.core.analytics.report.Delta
import app.moneta.core.designsystem.component.DeltaValue
import app.moneta.core.designsystem.format.AmountSign
import app.moneta.core.designsystem.format.formatAmount
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.CurrencyMinorUnits
import app.moneta.core.model.money.Money
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.YearMonth
import kotlinx.datetime.plus
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/** Minus sign used for negative values in texts. */
internal const val MINUS = '\u2212'

/** Separator between the number and the currency sign or percent. */
private const val NBSP = '\u00a0'

internal fun Money.text(sign: AmountSign = AmountSign.Auto): String =
    formatAmount(this, sign, true)

internal fun Money.number(sign: AmountSign = AmountSign.Auto): String =
    text(sign).substringBeforeLast(NBSP)

internal fun Money.exactNumber(): String =
    formatAmount(this, AmountSign.None).substringBeforeLast(NBSP)

/** Plain-call forms of [Money.text], [Money.number], [Money.exactNumber] and [Money.whole]. */
@JvmName("textOf")
internal fun text(money: Money, sign: AmountSign = AmountSign.Auto): String = money.text(sign)

@JvmName("numberOf")
internal fun number(money: Money, sign: AmountSign = AmountSign.Auto): String = money.number(sign)

@JvmName("exactNumberOf")
internal fun exactNumber(money: Money): String = money.exactNumber()

@JvmName("wholeOf")
internal fun whole(money: Money): Long = money.whole()

internal fun CurrencyCode.sign(): String =
    Money(0L, this).text().substringAfterLast(NBSP)

internal fun Money.abs(): Money =
    if (amountMinor < 0) Money(-amountMinor, currency) else this

/** Minor units in one whole currency unit: 10^digits. */
internal fun unitMinor(currency: CurrencyCode): Long {
    val digits = CurrencyMinorUnits.of(currency)
    var result = 1L
    repeat(digits) { result *= 10L }
    return result
}

/** Whole currency units, rounded half away from zero. */
internal fun Money.whole(): Long {
    val unit = unitMinor(currency)
    // Adding half a unit before integer division rounds half away from zero once the sign is
    // restored: with 100 minor units, -250 gives (250 + 50) / 100 = 3, so -3, and 149 gives 1.
    val value = (abs(amountMinor) + unit / 2) / unit
    return if (amountMinor < 0) -value else value
}

/** `YearMonth+offset`. */
internal fun YearMonth.shiftedBy(count: Int): YearMonth = this.plus(count, DateTimeUnit.MONTH)

internal fun Money.netExpenseText(): String = abs().text(
    when {
        // A positive net amount is shown with a minus and a negative one with a plus; abs()
        // supplies the magnitude.
        amountMinor > 0 -> AmountSign.Minus
        amountMinor < 0 -> AmountSign.Plus
        else -> AmountSign.None
    },
)

/** Whole percent; a positive ratio that rounds to zero shows as `<1 %`. */
internal fun percentText(ratio: Double): String {
    val value = (100.0 * ratio).roundToInt()
    // Only positive ratios get "<1 %": 0.004 gives "<1 %", while -0.004 rounds to 0 and prints "0
    // %".
    return if (value == 0 && ratio > 0) "<1\u00a0%" else "$value\u00a0%"
}

/** Signed percent. 0% has no sign. */
internal fun signedPercentText(ratio: Double): String {
    val value = (ratio * 100.0).roundToInt()
    return when {
        value > 0 -> "+$value\u00a0%"
        value < 0 -> "$MINUS${-value}\u00a0%"
        else -> "0\u00a0%"
    }
}

/** Rounding to one decimal with a comma separator. */
internal fun oneDecimal(value: Double): String {
    // The sign is taken from the rounded tenths, so -0.04 rounds to 0 tenths and prints "0,0"
    // without a minus.
    val tenths = (value * 10.0).roundToLong()
    val sign = if (tenths < 0) "$MINUS" else ""
    val magnitude = abs(tenths)
    return "$sign${magnitude / 10},${magnitude % 10}"
}

/** Domain `Delta` to [DeltaValue]. A diff that rounds to zero whole units is `Same`. */
internal fun Delta.toDeltaValue(
    withCurrency: Boolean = false,
    withPercent: Boolean = false,
): DeltaValue {
    if (isNew) return DeltaValue.New
    // A diff below half a whole unit counts as no change: 40 minor units with a unit of 100 round
    // to 0 and give Same.
    if (diff.amountMinor == 0L || diff.whole() == 0L) return DeltaValue.Same
    val money = if (withCurrency) diff.text(AmountSign.Explicit) else diff.number(AmountSign.Explicit)
    val percent = ratio?.takeIf { withPercent }?.let { " (${signedPercentText(it)})" }.orEmpty()
    return DeltaValue.Change(text = money + percent, up = diff.amountMinor > 0)
}
