package app.moneta.feature.budget.state

import app.moneta.core.designsystem.component.KeypadKey
import app.moneta.core.designsystem.format.AmountSign
import app.moneta.core.designsystem.format.formatAmount
import app.moneta.core.designsystem.format.groupThousands
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.money.CurrencyMinorUnits
import app.moneta.core.model.money.Money
import app.moneta.feature.budget.ui.AmountExpression
import app.moneta.core.designsystem.format.RuDates
import kotlinx.datetime.YearMonth

/**
 * Логика поля ввода в строке «распределено» — чистая, тестируемая.
 */
object AllocateEditor {

    /** Текст поля для суммы «распределено». */
    fun seed(allocated: Money, minorDigits: Int): String =
        textOf(allocated.amountMinor, minorDigits)

    /**
     * Значение строки к записи в минорных единицах. Висячий знак в конце не считается, пустое поле —
     * ноль. `null` — выражение не вычисляется.
     */
    fun valueToSave(text: String, minorDigits: Int): Long? =
        text.trimEnd('+', '-').let { if (it.isEmpty()) 0L else AmountExpression(it, minorDigits).valueMinor() }

    /**
     * Новый текст поля под показанную сумму, если строка не ждёт записи, не правилась вручную и
     * поле с ней расходится. `null` — поле не трогать.
     */
    fun reseed(text: String, row: AllocateRow, minorDigits: Int): String? {
        // Pending or hand-edited rows keep the user's text, so a stale shown sum cannot overwrite
        // input.
        if (row.pending || row.typed) return null
        // Values are compared, not text, so equal sums in another form stay untouched.
        // Uncomputable text never matches and gets reseeded.
        val converged = valueToSave(text, minorDigits) == row.allocated.amountMinor
        return if (converged) null else seed(row.allocated, minorDigits)
    }

    /** Текст поля для суммы, потраченной в прошлом месяце; пусто, если трат не было. */
    fun lastMonthText(row: AllocateRow): String =
        row.lastMonthSpent?.let { textOf(it.amountMinor, CurrencyMinorUnits.of(it.currency)) }.orEmpty()

    /** Перерасход добавляется к тому, что уже в поле. */
    fun coverText(text: String, overspending: Money): String {
        val minorDigits = CurrencyMinorUnits.of(overspending.currency)
        // Uncomputable text counts as zero, so covering replaces it. Example: a field worth 500
        // plus an overspending of 2 100 gives 2 600.
        val current = valueToSave(text, minorDigits) ?: 0L
        return textOf(current + overspending.amountMinor, minorDigits)
    }

    /**
     * Нажатие клавиши. В свежем непустом поле цифра, «000» или запятая начинают ввод заново,
     * а не дописываются к показанному значению.
     */
    fun press(text: String, key: KeypadKey, fresh: Boolean, minorDigits: Int): String {
        // Backspace and operators still edit the shown text instead of clearing it.
        val replace = fresh && text.isNotEmpty() &&
            (key is KeypadKey.Digit || key == KeypadKey.TripleZero || key == KeypadKey.Comma)
        return AmountExpression(if (replace) "" else text, minorDigits).press(key).text
    }

    /** «Готово»: следующая строка после строки в фокусе или скрытие клавиатуры. */
    fun done(rows: List<AllocateRow>, focused: CategoryId?): AllocateDone {
        // A null or vanished focus gives -1, which hides the keypad.
        val at = rows.indexOfFirst { it.categoryId == focused }
        return when {
            at < 0 || at == rows.lastIndex -> AllocateDone.HideKeypad
            else -> AllocateDone.Next(rows[at + 1].categoryId)
        }
    }

    /** Строка в фокусе последняя: «Готово» только скроет клавиатуру. */
    fun isLast(rows: List<AllocateRow>, focused: CategoryId?): Boolean =
        done(rows, focused) == AllocateDone.HideKeypad

    /**
     * Строка для фокуса: без фокуса — первая, исчезнувшая строка заменяется строкой на её прежней
     * позиции (в пределах списка).
     */
    fun resolveFocus(rows: List<AllocateRow>, focused: CategoryId?, lastIndex: Int): CategoryId? = when {
        rows.isEmpty() -> null
        focused == null -> rows.first().categoryId
        focused in rows.map { it.categoryId } -> focused
        else -> rows[lastIndex.coerceIn(0, rows.lastIndex)].categoryId
    }

    /** «в апреле потрачено …» или «в апреле трат не было». */
    fun spentCaption(row: AllocateRow, previousMonth: YearMonth): String {
        val month = RuDates.prepositional(previousMonth)
        return row.lastMonthSpent
            ?.let { "в $month потрачено ${formatAmount(it, AmountSign.None, true)}" }
            ?: "в $month трат не было"
    }

    /** «как в апреле · 65 000» — без знака и символа валюты. */
    fun lastMonthChip(row: AllocateRow, previousMonth: YearMonth): String? =
        row.lastMonthSpent?.let { "как в ${RuDates.prepositional(previousMonth)} · ${plain(it)}" }

    /** «покрыть перерасход · 2 100». */
    fun coverChip(row: AllocateRow): String? =
        row.overspending?.let { "покрыть перерасход · ${plain(it)}" }

    /** Ноль — пустое поле, отрицательная сумма записывается выражением «0-…». */
    private fun textOf(amountMinor: Long, minorDigits: Int): String = when {
        // Example of the negative case: -500 becomes "0-500".
        amountMinor > 0 -> AmountExpression.of(amountMinor, minorDigits).text
        amountMinor == 0L -> ""
        else -> "0-" + AmountExpression.of(-amountMinor, minorDigits).text
    }

    /** «2 100» · «8 500,5» — без символа валюты, дробная часть без хвостовых нулей. */
    fun plain(money: Money): String {
        // Negatives get the "−" sign here and the absolute value is formatted as usual.
        if (money.amountMinor < 0) return "−" + plain(-money)
        val minorDigits = CurrencyMinorUnits.of(money.currency)
        // Scale is 10^minorDigits, for example 100 for two digits.
        val scale = generateSequence(1L) { it * 10 }.elementAt(minorDigits)
        val whole = (money.amountMinor / scale).toString().groupThousands()
        val fraction = money.amountMinor % scale
        // Padding keeps leading zeros: 850050 gives fraction 50, so "8 500,5", while 850005 gives
        // "05", so "8 500,05".
        return if (fraction == 0L) whole else whole + "," + fraction.toString().padStart(minorDigits, '0').trimEnd('0')
    }
}
