package app.moneta.feature.operations

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.test.*
import androidx.activity.compose.setContent
import app.moneta.core.designsystem.component.TextInputField
import app.moneta.core.designsystem.component.MtButton
import app.moneta.core.designsystem.component.ButtonVariant
import app.moneta.core.designsystem.theme.MonetaTheme
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScratchT4Test {
    val app = androidx.compose.ui.test.junit4.createAndroidComposeRule<app.moneta.android.MainActivity>()
    @get:Rule val rules = org.junit.rules.RuleChain.outerRule(app.moneta.stubs.Host()).around(object : org.junit.rules.ExternalResource() { override fun before() = org.koin.core.context.stopKoin() }).around(app)

    private fun attempt(name: String, content: @androidx.compose.runtime.Composable () -> Unit) {
        val r = runCatching { app.activity.setContent { MonetaTheme { content() } }; app.waitForIdle() }
        println("RESULT $name: " + (r.exceptionOrNull()?.javaClass?.simpleName ?: "idle"))
    }

    @Test fun a() = attempt("alert+TextInputField") { AlertDialog(onDismissRequest = {}, confirmButton = { Text("ok") }, text = { TextInputField("person", "", {}, placeholder = "Имя") }) }
    @Test fun b() = attempt("alert+Outlined") { AlertDialog(onDismissRequest = {}, confirmButton = { Text("ok") }, text = { OutlinedTextField("", {}) }) }
    @Test fun c() = attempt("alert+MtButton") { AlertDialog(onDismissRequest = {}, confirmButton = { MtButton(text = "Добавить", onClick = {}, variant = ButtonVariant.Text, enabled = false) }, text = { Text("x") }) }
    @Test fun d() = attempt("alert+text") { AlertDialog(onDismissRequest = {}, confirmButton = { Text("ok") }, text = { Text("x") }) }
}
