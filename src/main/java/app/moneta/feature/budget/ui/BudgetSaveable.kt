package app.moneta.feature.budget.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import app.moneta.core.model.category.CategoryId
import kotlin.uuid.Uuid
import kotlinx.datetime.YearMonth

/*
 * `rememberSaveable` savers for the budget overlay state that [SheetState] can't hold.
 *
 * Each saver below round-trips one piece of that state as a string: the open sheet's identity, an assign
 * draft's envelope + month + fresh flag + raw text, and the allocate sheet's month. A killed-then-restored
 * process therefore reopens the same sheet with whatever the user had typed.
 */
private const val FREE = "free"
private const val EXPECTED = "expected"
/**
 * The envelope form is this prefix plus the category UUID, for example "env:" followed by the UUID
 * text. FREE and EXPECTED don't start with it, so the three forms can't be confused.
 */
private const val ENVELOPE_PREFIX = "env:"

/** The open budget sheet's identity, stored as a compact string so it round-trips through `SavedState`. */
val BudgetSheetStateSaver: Saver<MutableState<BudgetSheet?>, String> = Saver(
    save = { state ->
        when (val sheet = state.value) {
            // Returning null saves nothing for this key, so a closed sheet stays closed on
            // restore.
            null -> null
            BudgetSheet.Free -> FREE
            BudgetSheet.Expected -> EXPECTED
            is BudgetSheet.Envelope -> "$ENVELOPE_PREFIX${sheet.categoryId}"
        }
    },
    restore = { saved ->
        mutableStateOf(
            when {
                saved == FREE -> BudgetSheet.Free
                saved == EXPECTED -> BudgetSheet.Expected
                // An envelope entry whose id isn't a valid UUID restores as a closed sheet.
                saved.startsWith(ENVELOPE_PREFIX) ->
                    categoryIdOf(saved.removePrefix(ENVELOPE_PREFIX))?.let { BudgetSheet.Envelope(it) }
                else -> null
            },
        )
    },
)

/** An open assign draft's fields joined by a separator that can't appear in a UUID or `YYYY-MM`. */
private const val SEPARATOR = '|'

/** The assign draft's persisted facts: which envelope and month it targets, whether it's fresh, and the raw typed text. */
val EnvelopeEditStateSaver: Saver<MutableState<EnvelopeEdit?>, String> = Saver(
    save = { state ->
        state.value?.let { edit ->
            listOf(edit.categoryId, edit.month, if (edit.fresh) 1 else 0, edit.text).joinToString(separator = SEPARATOR.toString())
        }
    },
    restore = { saved ->
        val parts = saved.split(SEPARATOR)
        val month = parts.getOrNull(1)?.let { runCatching { YearMonth.parse(it) }.getOrNull() }
        val categoryId = parts.getOrNull(0)?.let { categoryIdOf(it) }
        mutableStateOf(
            if (parts.size == 4 && month != null && categoryId != null) {
                // The typed text is the fourth part and is kept as typed. Text containing '|'
                // splits into more than four parts, so the size check fails and no draft is
                // restored. Any flag other than "1" reads as not fresh.
                EnvelopeEdit(categoryId = categoryId, month = month, text = parts[3], fresh = parts[2] == "1")
            } else {
                null
            },
        )
    },
)

/** The allocate sheet's target month, or `null` when none is set. */
val AllocateMonthStateSaver: Saver<MutableState<YearMonth?>, String> = Saver(
    save = { state -> state.value?.toString() },
    restore = { saved -> mutableStateOf(runCatching { YearMonth.parse(saved) }.getOrNull()) },
)

/**
 * Reconstructs an envelope's [CategoryId] from its stored string form, or `null` for a value that isn't a
 * [Uuid] — a corrupted bundle degrades to "sheet closed", never a crash.
 */
internal fun categoryIdOf(value: String): CategoryId? = runCatching { CategoryId(Uuid.parse(value)) }.getOrNull()
