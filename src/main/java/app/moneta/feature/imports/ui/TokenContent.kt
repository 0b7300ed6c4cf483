/*
 * Builds the Compose screen where the user enters an access token to start an import: an intro,
 * the token field, a numbered card on where to get a token and a list of what gets transferred,
 * all in one scrollable column. The token text is hoisted, so the caller owns tokenText and gets
 * every edit through onTokenTextChange, while TokenField keeps only its show/hide flag locally.
 * Pressing Done on the keyboard hands the typed token to ImportActions, or falls back to the saved
 * token when the field is blank and one exists. Error styling and the saved-token row are driven
 * entirely by the fields of ImportUiState.TokenInput.
 */
package app.moneta.feature.imports.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.moneta.core.designsystem.component.ButtonVariant
import app.moneta.core.designsystem.component.MtButton
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.Radius
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.feature.imports.ImportUiState
import app.moneta.feature.imports.ui.text.text
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * User-facing strings live as file-level constants, so TOKEN_LABEL serves as both the visible
 * label and the field's accessibility description.
 */
private const val INTRO =
    "Перенесём счета, категории, получателей, операции, бюджеты и правила регулярных операций. " +
        "Повторный импорт подтянет только новое, без дублей."
private const val STORED_HINT =
    "Токен хранится только на этом устройстве и никуда не отправляется, кроме сервера Дзен-мани."
private const val TOKEN_LABEL = "Токен доступа"
private const val WHAT_RECURRING = "Регулярные операции — только те, что вы отметите"
private const val WHAT_TITLE = "Что будет перенесено"
private const val WHERE_TITLE = "Где взять токен"
/**
 * List order is the displayed order: index 0 is rendered as "1.", index 1 as "2.", and so on.
 */
private val WHERE_STEPS = listOf(
    "Откройте страницу получения токена для Дзен-мани в браузере.",
    "Войдите в свой аккаунт Дзен-мани.",
    "Скопируйте токен и вставьте сюда.",
)
/**
 * Each item here gets a check icon; the recurring-operations line is appended separately with its
 * own icon and tint.
 */
private val WHAT_ITEMS = listOf(
    "Первый тег операции — категория, остальные — метки",
    "Бюджеты месяцев станут суммами в конвертах, без прогноза; доходы — в «Свободные»",
)

/**
 * The field shows exactly tokenText, so the caller must feed changes from onTokenTextChange back
 * into tokenText or typing and pasting will appear to do nothing.
 */
@Composable
fun TokenContent(
    input: ImportUiState.TokenInput,
    tokenText: String,
    onTokenTextChange: (String) -> Unit,
    actions: ImportActions,
    modifier: Modifier = Modifier,
) {
    // verticalScroll comes before padding, so the padding scrolls together with the content
    // instead of staying fixed around it.
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Spacing.space4, vertical = Spacing.space2),
        verticalArrangement = Arrangement.spacedBy(Spacing.space4),
    ) {
        Text(
            text = INTRO,
            color = MonetaTheme.colors.onSurface,
            style = MonetaTheme.typography.bodyLarge,
        )
        TokenField(input, tokenText, onTokenTextChange, actions)
        WhereToGet()
        WhatTransfers()
    }
}

/**
 * Renders the label, the masked input with show and paste buttons, an optional error message, the
 * storage hint and, when a saved token exists, the option to forget it.
 */
@Composable
private fun TokenField(
    input: ImportUiState.TokenInput,
    tokenText: String,
    onTokenTextChange: (String) -> Unit,
    actions: ImportActions,
) {
    val colors = MonetaTheme.colors
    val typography = MonetaTheme.typography
    val clipboard = LocalClipboard.current
    val scope = rememberCoroutineScope()
    // Held with remember, so the token starts hidden and is hidden again whenever this composable
    // leaves and re-enters composition.
    var passwordVisible by remember { mutableStateOf(false) }
    val hasError = input.error != null
    // One colour feeds both the drawn bottom line and the cursor, so both turn to the error colour
    // together.
    val indicatorColor = if (hasError) colors.error else colors.primary

    // Отправка: введённый токен, а при пустом поле — сохранённый.
    val submit: () -> Unit = {
        if (tokenText.isNotBlank()) {
            actions.onStartWithToken(tokenText)
        } else if (input.hasSavedToken) {
            actions.onUseSavedToken()
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            text = TOKEN_LABEL,
            color = colors.onSurfaceVariant,
            style = typography.labelLarge,
        )
        // The Box supplies the field's look: a background rounded only at the top corners plus a
        // hand-drawn bottom line, since the TextField's own container and indicators are made
        // transparent below.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    colors.surfaceContainerHighest,
                    RoundedCornerShape(topStart = Radius.xs, topEnd = Radius.xs),
                )
                // Нижняя линия-индикатор поля: цвет ошибки или primary.
                .drawBehind {
                    // The line's centre sits half a stroke above the bottom edge so the whole 2dp
                    // stroke stays inside the bounds; for a 56dp tall box it is centred at 55dp
                    // and spans 54dp to 56dp.
                    val thickness = 2.dp.toPx()
                    drawLine(
                        color = indicatorColor,
                        start = Offset(0f, size.height - thickness / 2),
                        end = Offset(size.width, size.height - thickness / 2),
                        strokeWidth = thickness,
                    )
                },
        ) {
            TextField(
                value = tokenText,
                onValueChange = onTokenTextChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .semantics { contentDescription = TOKEN_LABEL },
                textStyle = typography.bodyLarge.copy(
                    letterSpacing = 2.sp,
                ),
                singleLine = true,
                isError = hasError,
                visualTransformation = if (passwordVisible) {
                    VisualTransformation.None
                } else {
                    PasswordVisualTransformation()
                },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    autoCorrectEnabled = false,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { submit() }),
                trailingIcon = {
                    Row(verticalAlignment = Alignment.Top) {
                        // Icon and description both flip with passwordVisible, so they always
                        // describe the action the tap will perform.
                        ImportIconButton(
                            icon = if (passwordVisible) "visibility_off" else "visibility",
                            contentDescription = if (passwordVisible) "Скрыть токен" else "Показать токен",
                            onClick = { passwordVisible = !passwordVisible },
                        )
                        ImportIconButton(
                            icon = "content_paste",
                            contentDescription = "Вставить из буфера",
                            onClick = {
                                // Буфер читается только по явному нажатию пользователя.
                                scope.launch {
                                    // getClipEntry is a suspend call, so it runs in the
                                    // composition's coroutine scope; a null clip simply ends the
                                    // coroutine.
                                    val clip = clipboard.getClipEntry() ?: return@launch
                                    val data = clip.clipData
                                    if (data.itemCount > 0) {
                                        // Only the first clip item is read; null or empty text is
                                        // ignored, so an empty clipboard never wipes what is
                                        // typed, while non-empty text replaces the whole field
                                        // rather than inserting at the cursor.
                                        val text = data.getItemAt(0).text?.toString().orEmpty()
                                        if (text.isNotEmpty()) onTokenTextChange(text)
                                    }
                                }
                            },
                        )
                    }
                },
                colors = TextFieldDefaults.colors(
                    focusedTextColor = colors.onSurface,
                    unfocusedTextColor = colors.onSurface,
                    errorTextColor = colors.onSurface,
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    disabledContainerColor = Color.Transparent,
                    errorContainerColor = Color.Transparent,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                    disabledIndicatorColor = Color.Transparent,
                    errorIndicatorColor = Color.Transparent,
                    cursorColor = indicatorColor,
                    errorCursorColor = colors.error,
                ),
            )
        }
        // The message appears only while input.error is non-null and is resolved through the
        // error's text() extension.
        input.error?.let {
            Text(
                text = it.text(),
                color = colors.error,
                style = typography.bodySmall,
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            MtIcon(
                name = "lock",
                contentDescription = null,
                size = 16.dp,
                tint = colors.onSurfaceVariant,
            )
            Text(
                text = STORED_HINT,
                color = colors.onSurfaceVariant,
                style = typography.bodySmall,
            )
        }
        // Shown only when a saved token exists, explaining the fallback that submit performs when
        // the field is blank.
        if (input.hasSavedToken) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "Сохранённый токен будет использован, если поле пустое",
                    color = colors.onSurfaceVariant,
                    style = typography.bodySmall,
                    modifier = Modifier.weight(1f),
                )
                MtButton(
                    text = "Забыть токен",
                    onClick = actions.onForgetToken,
                    variant = ButtonVariant.Text,
                )
            }
        }
    }
}

/**
 * Static card listing the steps for obtaining a token; it takes no state and never changes.
 */
@Composable
private fun WhereToGet() {
    val colors = MonetaTheme.colors
    val typography = MonetaTheme.typography
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surfaceContainerLow, MtShapes.md)
            .padding(Spacing.space4),
        verticalArrangement = Arrangement.spacedBy(Spacing.space2),
    ) {
        Text(
            text = WHERE_TITLE,
            color = colors.onSurface,
            style = typography.titleSmall,
        )
        Column(verticalArrangement = Arrangement.spacedBy(Spacing.space1)) {
            WHERE_STEPS.forEachIndexed { index, step ->
                Row {
                    // The fixed 20dp number column keeps step texts aligned in a straight edge
                    // whatever width "1." or "3." takes.
                    Text(
                        text = "${index + 1}.",
                        color = colors.onSurfaceVariant,
                        style = typography.bodyMedium,
                        modifier = Modifier.width(20.dp),
                    )
                    Text(
                        text = step,
                        color = colors.onSurfaceVariant,
                        style = typography.bodyMedium,
                    )
                }
            }
        }
    }
}

/**
 * Lists what the import carries over, with the two WHAT_ITEMS rows first and the
 * recurring-operations row always last.
 */
@Composable
private fun WhatTransfers() {
    val colors = MonetaTheme.colors
    val typography = MonetaTheme.typography
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.space1)) {
        Text(
            text = WHAT_TITLE.uppercase(Locale.ROOT),
            color = colors.onSurfaceVariant,
            style = typography.labelSmall.copy(letterSpacing = 0.3.sp),
        )
        Column(verticalArrangement = Arrangement.spacedBy(Spacing.space2)) {
            WHAT_ITEMS.forEach { WhatRow(icon = "check", tint = colors.primary, text = it) }
            WhatRow(
                icon = "event_repeat",
                tint = MonetaTheme.extendedColors.planned,
                text = WHAT_RECURRING,
            )
        }
    }
}

/**
 * One icon-and-text row of the transfer list; icons are decorative, so the text alone carries the
 * meaning for accessibility.
 */
@Composable
private fun WhatRow(icon: String, tint: Color, text: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A fixed 24dp box centres the 18dp icon, so text in every row starts at the same offset
        // whatever the icon.
        Box(
            modifier = Modifier.width(24.dp),
            contentAlignment = Alignment.TopCenter,
        ) {
            MtIcon(
                name = icon,
                contentDescription = null,
                size = 18.dp,
                tint = tint,
            )
        }
        Text(
            text = text,
            color = MonetaTheme.colors.onSurface,
            style = MonetaTheme.typography.bodyMedium,
        )
    }
}
