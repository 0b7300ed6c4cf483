/*
 * Full-screen forms for creating or joining a family, plus the invite and confirmation alert
 * dialogs used by the sync feature. Both forms keep their field values in local saveable state and
 * derive the server address from either the built-in URL or a custom field that ServerFooter
 * switches on and off. Submitting sets a submitted flag, which turns on error highlighting for
 * blank or invalid fields, and calls back through SyncActions only when every check passes.
 * Joining adds one more step: the callback fires only after ConfirmDialog approves replacing local
 * data. FormDialog supplies the shared frame: the header, the progress and error text, and a
 * floating submit button that ignores taps while the state reports busy.
 */
package app.moneta.feature.sync.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.moneta.core.designsystem.component.ButtonVariant
import app.moneta.core.designsystem.component.FieldGroup
import app.moneta.core.designsystem.component.MtButton
import app.moneta.core.designsystem.component.MtExtendedFab
import app.moneta.core.designsystem.component.MtFullScreenDialog
import app.moneta.core.designsystem.component.TextInputField
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.Radius
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.feature.sync.CreateFamilyInput
import app.moneta.feature.sync.InviteUi
import app.moneta.feature.sync.JoinInput
import app.moneta.feature.sync.SyncUiState
import app.moneta.feature.sync.defaultDeviceName
import app.moneta.feature.sync.formatInviteCode
import app.moneta.feature.sync.inviteExpiryText
import app.moneta.feature.sync.inviteShareText
import app.moneta.feature.sync.normalizeInviteCode
import app.moneta.feature.sync.rememberTextSharer
import app.moneta.feature.sync.serverFieldExpanded
import app.moneta.feature.sync.serverHost

import kotlin.time.Instant

import kotlinx.datetime.TimeZone

/**
 * Required length of the invite code after normalizeInviteCode, so the typed code is judged by its
 * normalized form rather than its raw length.
 */
private const val INVITE_CODE_LENGTH = 8

@Composable
fun CreateFamilyDialog(state: SyncUiState, actions: SyncActions) {
    // Whether the custom server field starts open depends on the saved and built-in URLs. The flag
    // is saveable, so the user's later choice survives recreation.
    var expanded by rememberSaveable {
        mutableStateOf(serverFieldExpanded(state.savedServerUrl, state.builtInServerUrl))
    }
    // The saved URL prefills the field only when it starts open. Otherwise the field stays empty
    // until the user expands it, and expanding clears it again.
    var serverUrl by rememberSaveable {
        mutableStateOf(if (expanded) state.savedServerUrl ?: "" else "")
    }
    // Unlike the other fields, the secret is held with remember, not rememberSaveable. It is
    // therefore lost and must be retyped whenever the composition's saved state is restored.
    var secret by remember { mutableStateOf("") }
    var familyName by rememberSaveable { mutableStateOf("") }
    var personName by rememberSaveable { mutableStateOf("") }
    var deviceName by rememberSaveable { mutableStateOf(defaultDeviceName()) }
    // Stays false until the first submit, so fresh empty fields are not shown as errors before the
    // user tries.
    var submitted by rememberSaveable { mutableStateOf(false) }

    // When the custom field is closed, the built-in URL is used. If that is null the server
    // becomes empty, so valid below stays false.
    val server = if (expanded) serverUrl else state.builtInServerUrl.orEmpty()
    // isNotBlank rejects strings made only of whitespace, but the values are passed on as typed
    // and are not trimmed.
    val valid = listOf(server, secret, familyName, personName, deviceName).all { it.isNotBlank() }

    // Every submit marks the form as submitted so the isError flags light up. The create action
    // fires only when all five values are non-blank, and repeated taps while busy are filtered out
    // by FormDialog.
    fun onSubmit() {
        submitted = true
        if (valid) actions.onCreate(CreateFamilyInput(server, secret, familyName, personName, deviceName))
    }

    FormDialog(
        title = "Создать семью",
        intro = "Данные этого устройства станут общими для семьи. Секрет сервера задаёт тот," +
            " кто его настроил; вводится один раз.",
        busy = state.busy,
        busyText = "Создаю семью и отправляю данные…",
        error = state.error,
        submitText = "Создать",
        submitIcon = "group_add",
        onSubmit = { onSubmit() },
        onClose = actions.onCloseForm,
    ) {
        FieldGroup {
            // The server field appears only in custom mode. It comes first so that the address
            // sits above the credentials.
            if (expanded) ServerField(serverUrl, { serverUrl = it }, submitted)
            // The password transformation masks the secret, and the Password keyboard type with
            // autocorrect off keeps it out of suggestions.
            TextInputField(
                icon = "key",
                value = secret,
                onValueChange = { secret = it },
                placeholder = "Секрет сервера",
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions =
                    KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password),
                isError = submitted && secret.isBlank(),
            )
            NameField("groups", "Название семьи", familyName, { familyName = it }, submitted)
            NameField("person", "Ваше имя", personName, { personName = it }, submitted)
            NameField("devices", "Имя устройства", deviceName, { deviceName = it }, submitted)
        }
        // Both switches reset the custom address to empty, so text typed for one server never
        // carries over after toggling back and forth.
        ServerFooter(
            expanded = expanded,
            builtIn = state.builtInServerUrl,
            onExpand = {
                expanded = true
                serverUrl = ""
            },
            onCollapse = {
                expanded = false
                serverUrl = ""
            },
        )
    }
}

@Composable
fun JoinFamilyDialog(state: SyncUiState, actions: SyncActions) {
    // A server from the invite link takes precedence over the saved one, both when deciding
    // whether the custom field opens and when filling it.
    val prefillServer = state.joinPrefill?.server ?: state.savedServerUrl
    var expanded by rememberSaveable {
        mutableStateOf(serverFieldExpanded(prefillServer, state.builtInServerUrl))
    }
    var serverField by rememberSaveable {
        mutableStateOf(if (expanded) prefillServer.orEmpty() else "")
    }
    // A prefilled code from the link is shown in its formatted form. Without a prefill the field
    // starts empty.
    var code by rememberSaveable {
        mutableStateOf(state.joinPrefill?.code?.let(::formatInviteCode).orEmpty())
    }
    var personName by rememberSaveable { mutableStateOf("") }
    var deviceName by rememberSaveable { mutableStateOf(defaultDeviceName()) }
    var submitted by rememberSaveable { mutableStateOf(false) }
    // Set by a valid submit and cleared by either confirm button. Because it uses plain remember,
    // a pending confirmation is dropped when state is restored.
    var confirmOverwrite by remember { mutableStateOf(false) }

    // For example, a typed code that normalizes to 8 characters is valid, while one that
    // normalizes to 7 leaves the join disabled and, after a submit, marks the code field as an
    // error.
    val codeValid = normalizeInviteCode(code).length == INVITE_CODE_LENGTH
    val serverUrl = if (expanded) serverField else state.builtInServerUrl.orEmpty()
    // Joining needs a valid code plus a non-blank server, person name and device name. Unlike
    // creating a family, no secret is asked for.
    val canJoin = codeValid && listOf(serverUrl, personName, deviceName).all { it.isNotBlank() }

    // A valid submit does not join directly; it only opens the overwrite confirmation shown below.
    fun onSubmit() {
        submitted = true
        if (canJoin) confirmOverwrite = true
    }

    FormDialog(
        title = "Вступить по коду",
        intro = "Код из 8 символов даст владелец семьи, он действует сутки." +
            " После вступления данные на этом устройстве заменятся данными семьи.",
        busy = state.busy,
        busyText = "Вступаю и загружаю данные семьи…",
        error = state.error,
        submitText = "Вступить",
        submitIcon = "login",
        onSubmit = { onSubmit() },
        onClose = actions.onCloseForm,
    ) {
        FieldGroup {
            if (expanded) ServerField(serverField, { serverField = it }, submitted)
            TextInputField(
                icon = "pin",
                value = code,
                onValueChange = { code = it.take(10) },
                placeholder = "Код приглашения",
                keyboardOptions =
                    KeyboardOptions(
                        capitalization = KeyboardCapitalization.Characters,
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Ascii,
                    ),
                isError = submitted && !codeValid,
            )
            NameField("person", "Ваше имя", personName, { personName = it }, submitted)
            NameField("devices", "Имя устройства", deviceName, { deviceName = it }, submitted)
        }
        ServerFooter(
            expanded = expanded,
            builtIn = state.builtInServerUrl,
            onExpand = {
                expanded = true
                serverField = ""
            },
            onCollapse = {
                expanded = false
                serverField = ""
            },
        )
        // The warning appears only when the link carried a server and the custom field is open. It
        // names the link's host, not whatever is currently typed in the field.
        val linkServer = state.joinPrefill?.server
        if (linkServer != null && expanded) {
            Text(
                "Ссылка ведёт на сервер ${serverHost(linkServer)}",
                color = MonetaTheme.colors.error,
                style = MonetaTheme.typography.bodySmall,
            )
        }
    }

    // Rendered outside FormDialog, so the alert stacks above the full-screen form.
    if (confirmOverwrite) {
        ConfirmDialog(
            title = "Заменить данные?",
            text = "Данные на этом устройстве будут заменены данными семьи. Если они нужны —" +
                " сначала сохраните резервную копию в «Ещё»." +
                (if (expanded) " Сервер: ${serverHost(serverUrl)}." else ""),
            confirm = "Заменить и вступить",
            onConfirm = {
                confirmOverwrite = false
                actions.onJoin(JoinInput(serverUrl, code, personName, deviceName))
            },
            onCancel = { confirmOverwrite = false },
        )
    }
}

@Composable
private fun ServerFooter(
    expanded: Boolean,
    builtIn: String?,
    onExpand: () -> Unit,
    onCollapse: () -> Unit,
) {
    // SpaceBetween pushes the hint text to the start and the toggle button to the end. The weight
    // on the text lets it take the leftover width.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // In custom mode, the button back to the default server exists only when a built-in URL
        // does. With no built-in URL, the custom field cannot be closed.
        if (expanded) {
            Text(
                "Свой сервер — адрес даст тот, кто его настроил",
                Modifier.weight(1f),
                color = MonetaTheme.colors.onSurfaceVariant,
                style = MonetaTheme.typography.bodySmall,
            )
            if (builtIn != null) {
                MtButton(
                    text = "Сервер по умолчанию",
                    onClick = onCollapse,
                    variant = ButtonVariant.Text,
                )
            }
        } else if (builtIn != null) {
            // A single line with an ellipsis keeps a long host from pushing the button off the
            // row.
            Text(
                "Сервер: ${serverHost(builtIn)}",
                Modifier.weight(1f),
                color = MonetaTheme.colors.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MonetaTheme.typography.bodySmall,
            )
            MtButton(
                text = "Другой сервер",
                onClick = onExpand,
                icon = "dns",
                variant = ButtonVariant.Text,
            )
        }
    }
}

/**
 * Only checks for blank input after a submit. The address format itself is not validated here.
 */
@Composable
private fun ServerField(value: String, onValueChange: (String) -> Unit, showErrors: Boolean) {
    TextInputField(
        icon = "dns",
        value = value,
        onValueChange = onValueChange,
        placeholder = "Адрес сервера, https://…",
        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Uri),
        isError = showErrors && value.isBlank(),
    )
}

/**
 * Shared by the name inputs. It capitalizes sentences and flags the field only after a submit when
 * it is blank.
 */
@Composable
private fun NameField(
    icon: String,
    placeholder: String,
    value: String,
    onValueChange: (String) -> Unit,
    showErrors: Boolean,
) {
    TextInputField(
        icon = icon,
        value = value,
        onValueChange = onValueChange,
        placeholder = placeholder,
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
        isError = showErrors && value.isBlank(),
    )
}

/**
 * fields is placed between the intro text and the status text. The caller's form content therefore
 * scrolls together with them, while the submit button stays fixed.
 */
@Composable
private fun FormDialog(
    title: String,
    intro: String,
    busy: Boolean,
    busyText: String,
    error: String?,
    submitText: String,
    submitIcon: String,
    onSubmit: () -> Unit,
    onClose: () -> Unit,
    fields: @Composable () -> Unit,
) {
    MtFullScreenDialog(onDismissRequest = onClose) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(64.dp)
                    .padding(horizontal = Spacing.space1),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The close button is disabled while busy, though onDismissRequest still passes
                // onClose straight through.
                IconButton(onClick = onClose, enabled = !busy, modifier = Modifier.size(48.dp)) {
                    MtIcon(
                        "close",
                        contentDescription = "Закрыть",
                        tint = MonetaTheme.colors.onSurface,
                    )
                }
                Text(
                    title,
                    Modifier.padding(start = Spacing.space1),
                    color = MonetaTheme.colors.onSurface,
                    style = MonetaTheme.typography.titleLarge,
                )
            }
            // The progress bar and the 4 dp spacer take the same height, so the content below does
            // not jump when busy toggles.
            if (busy) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            } else {
                Spacer(Modifier.height(4.dp))
            }
            // weight(1f) gives the scrolling column all height left under the header, and
            // verticalScroll lets long forms scroll within it.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = Spacing.space4, vertical = Spacing.space2),
                verticalArrangement = Arrangement.spacedBy(Spacing.space4),
            ) {
                Text(
                    intro,
                    color = MonetaTheme.colors.onSurfaceVariant,
                    style = MonetaTheme.typography.bodyMedium,
                )
                fields()
                // The busy text takes precedence over an error, so a stale error is hidden while a
                // new request runs.
                when {
                    busy ->
                        Text(
                            busyText,
                            color = MonetaTheme.colors.onSurfaceVariant,
                            style = MonetaTheme.typography.bodyMedium,
                        )
                    error != null ->
                        Text(
                            error,
                            color = MonetaTheme.colors.error,
                            style = MonetaTheme.typography.bodyMedium,
                        )
                }
                // Blank space at the bottom so the last field can scroll clear of the floating
                // submit button.
                Spacer(Modifier.height(88.dp))
            }
        }
        // Drawn after the column, the button floats over it at the bottom-end corner.
        Box(Modifier.align(Alignment.BottomEnd).padding(Spacing.space4)) {
            // Taps are ignored while busy, so a request already in progress is not sent twice.
            MtExtendedFab(submitText, { if (!busy) onSubmit() }, icon = submitIcon)
        }
    }
}

@Composable
fun InviteDialog(invite: InviteUi, now: Instant, timeZone: TimeZone, onDismiss: () -> Unit) {
    // The clipboard is used both for tapping the code and as the fallback when sharing is
    // unavailable.
    val clipboard = LocalClipboardManager.current
    val sharer = rememberTextSharer()
    // Once set, this flag is never reset while the dialog stays composed, so the check mark and
    // "copied" hint remain.
    var copied by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { MtIcon("group_add") },
        title = { Text("Пригласить в семью") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Spacing.space3)) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(Spacing.space1),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 64.dp)
                            .clip(RoundedCornerShape(Radius.md))
                            .background(MonetaTheme.colors.surfaceContainerHighest)
                            .clickable(role = Role.Button) {
                                // Only the formatted code is copied here, not the share text or
                                // the link.
                                clipboard.setText(AnnotatedString(formatInviteCode(invite.code)))
                                copied = true
                            }
                            .padding(horizontal = Spacing.space4),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            formatInviteCode(invite.code),
                            color = MonetaTheme.colors.onSurface,
                            style =
                                MonetaTheme.typography.headlineMedium.copy(
                                    letterSpacing = 2.sp,
                                ),
                        )
                        MtIcon(
                            if (copied) "check" else "content_copy",
                            tint =
                                if (copied) {
                                    MonetaTheme.colors.primary
                                } else {
                                    MonetaTheme.colors.onSurfaceVariant
                                },
                        )
                    }
                    Text(
                        if (copied) "Код скопирован" else "Нажмите на код, чтобы скопировать",
                        color =
                            if (copied) {
                                MonetaTheme.colors.primary
                            } else {
                                MonetaTheme.colors.onSurfaceVariant
                            },
                        style = MonetaTheme.typography.bodySmall,
                    )
                }
                // The expiry text is computed from the now passed in. It changes only when the
                // caller recomposes with a new instant.
                Text(
                    "${inviteExpiryText(invite.expiresAt, now, timeZone)}. Один код — одно" +
                        " устройство. Отправьте приглашение — по ссылке приложение само" +
                        " откроет вступление.",
                    color = MonetaTheme.colors.onSurfaceVariant,
                    style = MonetaTheme.typography.bodyMedium,
                )
            }
        },
        confirmButton = {
            MtButton(
                text = "Поделиться",
                onClick = {
                    val text = inviteShareText(
                        invite.code,
                        invite.link,
                        invite.expiresAt,
                        now,
                        timeZone,
                    )
                    // Без системного «Поделиться» текст копируется в буфер.
                    if (sharer != null) sharer(text)
                    else {
                        // The fallback copies the full share text but sets the same copied flag,
                        // so the code tile also switches to its check mark.
                        clipboard.setText(AnnotatedString(text))
                        copied = true
                    }
                },
                variant = ButtonVariant.Text,
                icon = "share",
            )
        },
        dismissButton = {
            MtButton(text = "Готово", onClick = onDismiss, variant = ButtonVariant.Text)
        },
    )
}

/**
 * Shared confirmation alert. Tapping outside or pressing back counts as cancel, and the confirm
 * label is tinted with the error color to mark a destructive action.
 */
@Composable
fun ConfirmDialog(
    title: String,
    text: String,
    confirm: String,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = {
            MtButton(
                text = confirm,
                onClick = onConfirm,
                variant = ButtonVariant.Text,
                contentColor = MonetaTheme.colors.error,
            )
        },
        dismissButton = {
            MtButton(text = "Отмена", onClick = onCancel, variant = ButtonVariant.Text)
        },
    )
}
