package app.moneta.feature.operations.recurring

import androidx.compose.ui.unit.dp
import app.moneta.core.model.common.PeriodUnit

// It holds the shared text constants, option lists, unit labels and layout sizes used by that screen.

/** Максимум выбираемого числа месяца. */
private const val MAX_PICKED_DAY = 30

/**
 * Text says a new recurring item is never posted automatically; it appears in the feed on its day
 * to post or skip.
 */
private const val NEW_FOOTNOTE =
    "Сама не проводится: в ленте появится в свой день с кнопками «Провести» и «Пропустить»."
/**
 * Text says edits affect only future repeats, not posted operations.
 */
private const val EDIT_FOOTNOTE =
    "Изменения — только для будущих повторов. Уже проведённые операции не меняются."
private const val AMOUNT_HINT = "При проведении сумму можно поправить"
private const val LAST_DAY_CHIP = "последний день"
private const val NO_CATEGORY = "Без категории"

/** Расход/доход/перевод. */
private val kindOptions = listOf("Расход", "Доход", "Перевод")

/** День/неделя/месяц/год. */
private val intervalOptions = listOf("День", "Неделя", "Месяц", "Год")

private val unitLabels = mapOf(
    PeriodUnit.DAY to "дн.",
    PeriodUnit.WEEK to "нед.",
    PeriodUnit.MONTH to "мес.",
    PeriodUnit.YEAR to "год",
)

private val FAB_AREA = 96.dp

private val FAB_STACK_AREA = 152.dp
