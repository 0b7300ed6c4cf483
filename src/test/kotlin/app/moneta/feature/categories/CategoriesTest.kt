/*
 * UI tests of the Категории и метки screen, reached through the Ещё tab. They use the shared
 * helpers tap, shows, until, db, koin and newAccount from the accounts package. Each test seeds
 * data through repositories, drives the screen, and then checks what the repositories store.
 */
package app.moneta.feature.categories

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import app.moneta.android.MainActivity
import app.moneta.core.model.category.*
import app.moneta.core.model.operation.*
import app.moneta.core.model.repository.*
import app.moneta.core.model.tag.TagInput
import app.moneta.feature.accounts.*
import app.moneta.stubs.Host
import kotlinx.coroutines.flow.first
import kotlinx.datetime.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class CategoriesTest {
    val app = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(Host()).around(app)

    /**
     * Waits for «Расходы» so the screen is loaded before any test taps on it.
     */
    private fun openCategories() {
        app.tap("Ещё")
        app.tap("Категории и метки")
        app.shows("Расходы")
    }

    /** + → Категория, name it in the sheet, save: stored and listed. */
    @Test fun createsCategory() {
        openCategories()
        app.onNodeWithContentDescription("Добавить").performClick()
        app.tap("Категория")
        app.shows("Новая категория")
        // The first text field in the sheet takes the name.
        app.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Кофе")
        app.tap("Сохранить")
        // Waits until the sheet has closed, meaning the save has finished, before checking the
        // list.
        app.until { app.onAllNodesWithText("Новая категория").fetchSemanticsNodes().isEmpty() }
        app.shows("Кофе")
        // single throws if no stored category, or more than one, is named «Кофе».
        val stored = db { koin<CategoryRepository>().observeCategories().first() }.single { it.name == "Кофе" }
        assertEquals(CategoryKind.EXPENSE, stored.kind)
        assertEquals(null, stored.parentId)
    }

    /** A category with an operation is not deleted; the editor offers the archive instead. */
    @Test fun refusesDeletingUsedCategory() {
        val categories = koin<CategoryRepository>()
        val id = db { categories.create(CategoryInput(null, "Такси", CategoryKind.EXPENSE, false, null, null)) }
        // A cash account in AMD with a zero balance, needed to hang the operation on.
        val account = newAccount("Наличные", "AMD", 0)
        db {
            koin<OperationRepository>().create(
                OperationInput(LocalDate(2024, 2, 1), OperationDetails.Expense(account, 50_000, id, null), null, emptySet()),
            )
        }
        openCategories()
        // The count label shows that the operation is linked to the category.
        app.shows("1 операция")
        app.tap("Такси")
        app.tapIcon("Ещё действия")
        app.tap("Удалить категорию")
        app.shows("Удалить нельзя")
        // Only the refusal is shown; there is no confirm button.
        app.onNodeWithText("Удалить").assertDoesNotExist()
        assertNotNull(db { categories.observeCategory(id).first() })
    }

    /**
     * Tap a tag, rename it in the dialog: the new name is stored. A width over 320dp makes a text
     * field in a Dialog window never idle under Robolectric (robolectric/robolectric#8460).
     */
    @Config(qualifiers = "w320dp-h891dp")
    @Test fun renamesTag() {
        val tags = koin<TagRepository>()
        val id = db { tags.create(TagInput("отпуск", false)) }
        openCategories()
        app.tap("отпуск")
        // Replacement overwrites the old name instead of appending to it.
        app.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("Отпуск 2024")
        app.tap("Сохранить")
        // Polls storage first and then checks the screen, because the rename is written
        // asynchronously.
        app.until { db { tags.observeTags().first() }.single { it.id == id }.name == "Отпуск 2024" }
        app.shows("Отпуск 2024")
    }
}
