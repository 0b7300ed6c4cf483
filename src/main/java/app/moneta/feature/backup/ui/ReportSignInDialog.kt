/*
 * Shows a dialog that asks for a six-character code and passes it to the suspend callback approve.
 * It then switches to a success view or shows an error message chosen from the SignInResult. The
 * entered code, the done flag and the error text are kept with rememberSaveable, so they survive
 * recreation. The busy flag uses plain remember and starts as false again. Submitting sets busy,
 * runs approve in the composition's coroutine scope and clears busy before handling the result.
 * While busy, dismissing by tapping outside and the Cancel button are both blocked.
 */
package app.moneta.feature.backup.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType

import app.moneta.core.designsystem.component.ButtonVariant
import app.moneta.core.designsystem.component.MtButton
import app.moneta.core.designsystem.component.TextInputField
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.core.model.common.SignInResult

import kotlinx.coroutines.launch

/**
 * Submitting is allowed only at exactly this length, and input is cut off at it.
 */
private const val SIGN_IN_CODE_LENGTH = 6

@Composable
fun ReportSignInDialog(
    identity: String,
    approve: suspend (String) -> SignInResult,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var code by rememberSaveable { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var done by rememberSaveable { mutableStateOf(false) }
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    // For example, "AB12C" (5 characters) gives false and "AB12CD" gives true, as long as no
    // request is running.
    val canSubmit = !busy && code.length == SIGN_IN_CODE_LENGTH

    // A dismiss request made while busy is ignored, so the dialog stays open until approve
    // returns.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        icon = { MtIcon(if (done) "check_circle" else "login") },
        title = { Text(if (done) "Вход подтверждён" else "Вход на сайт отчётов") },
        text = {
            Column {
                // Once done is true, the icon, title, body and buttons all switch to the
                // confirmation view, and the input field goes away.
                if (done) {
                    Text("Вернитесь в браузер — страница обновится сама.")
                } else {
                    Text("Введите код с сайта. Отчёты будут подписаны: $identity.")
                    // Pasting "ab-12 cd9" becomes "AB-12 CD9", then "AB12CD9" after filtering,
                    // then "AB12CD" after the cap. Each edit also clears any earlier error.
                    TextInputField(
                        "password",
                        value = code,
                        onValueChange = {
                            // Keep only upper-case letters and digits, capped at the code length
                            code = it
                                .uppercase()
                                .filter { ch -> ch.isLetterOrDigit() }
                                .take(SIGN_IN_CODE_LENGTH)
                            error = null
                        },
                        placeholder = "Код с сайта",
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Characters,
                            autoCorrectEnabled = false,
                            keyboardType = KeyboardType.Ascii,
                        ),
                        isError = error != null,
                        modifier = Modifier.padding(top = Spacing.space3),
                    )
                }
                // The error is cleared on every submit and every edit, so only the message from
                // the latest failed attempt is shown.
                error?.let {
                    Text(it, color = MonetaTheme.colors.error, modifier = Modifier.padding(top = Spacing.space2))
                }
            }
        },
        confirmButton = {
            if (done) {
                // In the done state this is the only button, and it just calls onDismiss.
                MtButton("Готово", onDismiss, variant = ButtonVariant.Text)
            } else {
                MtButton(
                    if (busy) "Входим…" else "Войти",
                    onClick = { if (canSubmit) {
                        busy = true
                        error = null
                        scope.launch {
                            // The finally block clears busy even if approve throws; in that case
                            // the exception escapes the coroutine and none of the result branches
                            // run.
                            val result = try { approve(code) } finally { busy = false }
                            when (result) {
                                // Approved switches to the done view. Each other result sets an
                                // error and keeps the code, so the user can edit it and try again.
                                SignInResult.Approved -> done = true
                                SignInResult.NotFound -> error = "Код не подошёл или устарел — обновите его на сайте."
                                SignInResult.NotInFamily -> error = "Войти можно только с устройства, которое в семье."
                                SignInResult.RateLimited -> error = "Слишком много попыток. Подождите минуту и попробуйте снова."
                                SignInResult.ServerError -> error = "Сервер не смог подтвердить вход. Попробуйте позже."
                                SignInResult.Offline -> error = "Нет связи с сервером. Проверьте интернет и попробуйте ещё раз."
                            }
                        }
                    } },
                    variant = ButtonVariant.Text,
                    enabled = canSubmit,
                )
            }
        },
        dismissButton = if (done) { null } else {
            { MtButton("Отмена", onDismiss, variant = ButtonVariant.Text, enabled = !busy) }
        },
    )
}
