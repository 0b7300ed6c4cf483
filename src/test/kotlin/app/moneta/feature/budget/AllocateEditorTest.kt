package app.moneta.feature.budget

import app.moneta.core.designsystem.component.KeypadKey
import app.moneta.core.designsystem.mapping.CategoryVisual
import app.moneta.core.designsystem.theme.CategoryColor
import app.moneta.core.model.category.CategoryId
import app.moneta.feature.budget.state.AllocateDone
import app.moneta.feature.budget.state.AllocateEditor
import app.moneta.feature.budget.state.AllocateRow
import org.junit.Assert.assertEquals
import org.junit.Test
import kotlin.uuid.Uuid

/** The allocate field's rules: what the dialog seeds, saves, keeps and moves to. */
class AllocateEditorTest {
    private fun row(allocated: Long, pending: Boolean = false, typed: Boolean = false) = AllocateRow(
        CategoryId(Uuid.random()), "Еда", CategoryVisual("help", CategoryColor.Graphite),
        Seed.rub(allocated), Seed.rub(0), null, pending, typed,
    )

    @Test fun fieldSavesWhatIsTypedAndKeepsItAgainstTheShownSum() {
        for (minor in listOf(0L, 150_050L, -50_000L)) {
            assertEquals(minor, AllocateEditor.valueToSave(AllocateEditor.seed(Seed.rub(minor), 2), 2))
        }
        // A dangling operator is not counted.
        assertEquals(150_000L, AllocateEditor.valueToSave("1500+", 2))
        // A fresh field starts over on a digit; operators and backspace edit it.
        assertEquals("7", AllocateEditor.press("1500", KeypadKey.Digit(7), fresh = true, minorDigits = 2))
        assertEquals("1500+", AllocateEditor.press("1500", KeypadKey.Plus, fresh = true, minorDigits = 2))
        // A changed sum reaches the field unless the row waits for a write or was typed.
        assertEquals("2000", AllocateEditor.reseed("1500", row(200_000), 2))
        assertEquals(null, AllocateEditor.reseed("1500", row(200_000, pending = true), 2))
        assertEquals(null, AllocateEditor.reseed("1500", row(200_000, typed = true), 2))
    }

    @Test fun doneWalksTheRowsAndFocusSurvivesARowLeaving() {
        val rows = listOf(row(0), row(0), row(0))
        assertEquals(AllocateDone.Next(rows[1].categoryId), AllocateEditor.done(rows, rows[0].categoryId))
        assertEquals(AllocateDone.HideKeypad, AllocateEditor.done(rows, rows[2].categoryId))
        assertEquals(rows[0].categoryId, AllocateEditor.resolveFocus(rows, null, 0))
        assertEquals(rows[2].categoryId, AllocateEditor.resolveFocus(rows, CategoryId(Uuid.random()), 5))
    }
}
