/*
 * Drives the backup flow end to end under Robolectric. Each test seeds data through repositories
 * taken from the global Koin context, opens the Ещё tab by its visible text, and answers the
 * system document picker through pick. Export and restore pass through the same content URI, and
 * pick backs that URI with one local file for both writing and reading. So the file written by
 * «Сохранить копию» is the same file that «Восстановить» later reads. The tests check the messages
 * on screen and, where needed, what the repositories hold after the UI flow.
 */
package app.moneta.feature.backup

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.moneta.android.MainActivity
import app.moneta.feature.accounts.shows
import app.moneta.feature.accounts.tap
import app.moneta.core.model.account.AccountInput
import app.moneta.core.model.account.AccountType
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.operation.OperationDetails
import app.moneta.core.model.operation.OperationInput
import app.moneta.core.model.repository.AccountRepository
import app.moneta.core.model.repository.OperationRepository
import app.moneta.stubs.Host
import app.moneta.sync.client.engine.SyncEngine
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Backup from Ещё: export, restore with its checks, refused while in a family. */
@RunWith(RobolectricTestRunner::class)
class BackupTest {
    /**
     * This has no rule annotation of its own and runs only through the chain below. As the inner
     * rule, it starts after Host and ends before it.
     */
    val app = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(Host()).around(app)

    /** Answers the document picker the app just launched with a document kept in [file]. */
    private fun pick(file: File) {
        val document = Uri.parse("content://documents/moneta.sqlite")
        // Registering both suppliers on the shadow resolver lets one URI be written by an export
        // and read by a restore. Each open gets a fresh stream over the same file.
        shadowOf(app.activity.contentResolver).apply {
            registerOutputStreamSupplier(document) { FileOutputStream(file) }
            registerInputStreamSupplier(document) { FileInputStream(file) }
        }
        // Idling first lets the click actually launch the picker, so nextStartedActivityForResult
        // is not empty when it is read.
        app.waitForIdle()
        val shadow = shadowOf(app.activity)
        // Replies to the launched intent with RESULT_OK and the document URI as its data, which is
        // what a real picker returns.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(document))
    }

    @Test fun restoreOfAnExportBringsBackADeletedOperation() {
        val koin = GlobalContext.get()
        val operations = koin.get<OperationRepository>()
        // The block's last expression is the created operation, so id holds what create returns.
        // The final check compares against it.
        val id = runBlocking {
            val account = koin.get<AccountRepository>().create(
                AccountInput("Карта", AccountType.CARD, CurrencyCode("AMD"), true, false, 0, LocalDate(2026, 1, 1), null),
            )
            val expense = OperationDetails.Expense(account, 150_000, null, null)
            operations.create(OperationInput(LocalDate(2026, 1, 5), expense, "Кофе", emptySet()))
        }
        // The export overwrites this file, and the restore then reads it back.
        val file = File(app.activity.cacheDir, "moneta.backup")

        app.tap("Ещё")
        app.onNodeWithText("Сохранить копию").performScrollTo().performClick()
        pick(file)
        app.shows("Копия сохранена", substring = true)
        app.onNodeWithText("Закрыть").performClick()

        // The operation is deleted after the export, so only the restore can bring it back.
        runBlocking { operations.delete(id) }
        app.onNodeWithText("Восстановить").performScrollTo().performClick()
        pick(file)
        app.shows("Восстановить копию?", substring = true)
        // The screen row also reads «Восстановить». Requiring a dialog ancestor picks the confirm
        // button; without it two nodes match and onNode fails.
        app.onNode(hasText("Восстановить") and hasAnyAncestor(isDialog())).performClick()
        app.shows("Данные восстановлены", substring = true)

        val restored = runBlocking { operations.observeOperations().first() }
        // Comparing against exactly listOf(id) checks that the restore brought back that one
        // operation and added nothing else.
        assertEquals(listOf(id), restored.map { it.id })
    }

    @Test fun aFileThatIsNotABackupIsRefused() {
        // A plain text file that is not a backup. The restore must reject it and leave the data
        // unchanged.
        val file = File(app.activity.cacheDir, "notes.txt").apply { writeText("SQLite format 3? no") }
        app.tap("Ещё")
        app.onNodeWithText("Восстановить").performScrollTo().performClick()
        pick(file)
        app.shows("Это не резервная копия moneta. Данные не изменены.", substring = true)
    }

    @Test fun restoreIsRefusedInAFamily() {
        runBlocking {
            // Creating a family through SyncEngine against the stubs server puts the device in a
            // family before the Ещё tab is opened.
            GlobalContext.get().get<SyncEngine>().createFamily(Host.stubs.url, "family-secret", "Семья", "Анна", "Телефон")
        }
        app.tap("Ещё")
        app.shows("Восстановление недоступно, пока устройство в семье", substring = true)
        // The row is still on screen but disabled. A missing node would fail this assertion
        // instead.
        app.onNodeWithText("Восстановить").performScrollTo().assertIsNotEnabled()
    }
}
