package app.moneta.feature.backup

import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import app.moneta.android.MainActivity
import app.moneta.feature.backup.model.ExportTarget
import app.moneta.stubs.Host
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScratchT7Test {
    val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(Host()).around(app)

    @Test fun export() {
        val file = File(app.activity.cacheDir, "moneta.backup")
        try {
            println("RESULT " + runBlocking { GlobalContext.get().get<BackupOperations>().export(ExportTarget.Document(Uri.fromFile(file).toString())) })
        } catch (e: Throwable) { e.printStackTrace(System.out); e.cause?.printStackTrace(System.out) }
    }
}
