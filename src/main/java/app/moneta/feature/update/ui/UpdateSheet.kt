/*
 * Shows the in-app update flow as a modal bottom sheet. UpdateSheetHost gets the controller,
 * platform and clock from Koin, collects the controller's state and visibility flows, and maps the
 * state to a page with sheetPage. It renders nothing while the sheet is hidden or no page applies.
 * UpdateSheet then routes to one page composable inside a single scrolling column, and the pages
 * share the Header, WhatsNew and Buttons blocks. Every button and dismissal calls back into a
 * controller method, so the sheet keeps no update state of its own.
 */
package app.moneta.feature.update.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import app.moneta.core.designsystem.component.ButtonVariant
import app.moneta.core.designsystem.component.DialogSystemBars
import app.moneta.core.designsystem.component.MtButton
import app.moneta.core.designsystem.component.dashedBorder
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.Radius
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.feature.update.UpdateController
import app.moneta.feature.update.UpdateInfo
import app.moneta.feature.update.UpdatePlatform
import app.moneta.feature.update.UpdateSheetPage
import app.moneta.feature.update.UpdateState
import app.moneta.feature.update.formatMegabytes
import app.moneta.feature.update.percentText
import app.moneta.feature.update.sheetPage
import app.moneta.feature.update.sheetSubtitle
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock
import org.koin.compose.koinInject

/** Shows the update sheet while the controller wants it visible and a page applies. */
@Composable
fun UpdateSheetHost() {
    val controller: UpdateController = koinInject()
    val platform: UpdatePlatform = koinInject()
    // The date shown in the subtitle is derived from this injected Clock, not read from the system
    // clock directly.
    val clock: Clock = koinInject()

    // Notify the controller every time the screen resumes.
    LifecycleResumeEffect(controller) {
        // This effect sits ahead of the early return below, so resume and pause still reach the
        // controller while the sheet is hidden. Because it is keyed on controller, it restarts if
        // a different controller instance is injected.
        controller.onResumed()
        // Pausing or leaving composition clears a pending installer hand-off.
        onPauseOrDispose { controller.onPaused() }
    }

    // Both flows are collected before the early return, so the host keeps observing while hidden
    // and recomposes into the sheet as soon as sheetVisible turns true and sheetPage yields a
    // page.
    val state by controller.state.collectAsState()
    val sheetVisible by controller.sheetVisible.collectAsState()
    // A null page means the current state has nothing to show, and the sheet stays closed even if
    // sheetVisible is true.
    val page = sheetPage(state)
    if (!sheetVisible || page == null) return
    // This is computed only when the sheet is actually shown, using the device's current time
    // zone, and it feeds the subtitle built by sheetSubtitle.
    val today = clock.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
    // This can be null, and sheetSubtitle receives it as-is.
    val current = platform.currentVersionName()
    // Dismissing the offer defers it; on the other pages it only hides the sheet.
    val onDismiss = if (page == UpdateSheetPage.Available) {
        // Each branch remembers its own bound reference keyed on controller, so the callback keeps
        // the same instance across recompositions while the page stays in that branch.
        remember(controller) { controller::later }
    } else {
        remember(controller) { controller::hideSheet }
    }

    // This is the same target as onDismiss on the offer page, so the "Позже" button and swiping
    // the offer away behave the same.
    val onLater = remember(controller) { controller::later }
    val onUpdate = remember(controller) { controller::update }
    val onCancelDownload = remember(controller) { controller::cancelDownload }
    val onHide = remember(controller) { controller::hideSheet }
    val onCloseFailure = remember(controller) { controller::closeFailure }
    val onOpenSettings = remember(controller) { controller::openPermissionSettings }

    UpdateSheet(
        page = page,
        state = state,
        currentVersionName = current,
        today = today,
        onDismiss = onDismiss,
        onLater = onLater,
        onUpdate = onUpdate,
        onCancelDownload = onCancelDownload,
        onHide = onHide,
        onCloseFailure = onCloseFailure,
        onOpenSettings = onOpenSettings,
    )
}

/**
 * The modal bottom sheet that routes to the page for [page]; dismissing it
 * calls [onDismiss].
 */
@Composable
@Suppress("LongMethod", "LongParameterList")
private fun UpdateSheet(
    page: UpdateSheetPage,
    state: UpdateState,
    currentVersionName: String?,
    today: LocalDate,
    onDismiss: () -> Unit,
    onLater: () -> Unit,
    onUpdate: () -> Unit,
    onCancelDownload: () -> Unit,
    onHide: () -> Unit,
    onCloseFailure: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val colors = MonetaTheme.colors
    // Swiping the sheet down or tapping the scrim calls onDismiss, which is later on the offer
    // page and hideSheet on the others.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        shape = MtShapes.sheet,
        containerColor = colors.surfaceContainerLow,
        scrimColor = colors.scrim,
    ) {
        DialogSystemBars()

        // The bottom inset is applied to the sheet body; every page scrolls internally.
        Column(
            modifier = Modifier
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Spacing.space4)
                .padding(bottom = Spacing.space4),
            verticalArrangement = Arrangement.spacedBy(Spacing.space3),
            horizontalAlignment = Alignment.Start,
        ) {
            // The info is read once for all branches. It is only needed by the offer page, because
            // the downloading page takes it from its own state.
            val info = infoOf(state)
            when (page) {
                UpdateSheetPage.Available -> {
                    // If the page says Available but the state carries no info, the body stays
                    // empty rather than failing.
                    if (info != null) {
                        AvailablePage(info, currentVersionName, today, onLater, onUpdate)
                    }
                }
                UpdateSheetPage.Downloading -> {
                    // The downloading page needs the concrete Downloading state for its byte
                    // counters, so a mismatched state renders an empty body.
                    if (state is UpdateState.Downloading) {
                        DownloadingPage(state, currentVersionName, today, onCancelDownload, onHide)
                    }
                }
                // Both failure pages retry through onUpdate and close through closeFailure, so
                // neither needs release info.
                UpdateSheetPage.HashMismatch -> FailurePage(
                    icon = "gpp_bad",
                    title = "Файл не прошёл проверку",
                    body = "Контрольная сумма скачанного файла не совпала с опубликованной — ставить " +
                        "его небезопасно. Файл удалён, приложение не изменилось. Скачайте ещё раз; " +
                        "если ошибка повторится, файл на сервере повреждён или подменён.",
                    primaryLabel = "Скачать заново",
                    onPrimary = onUpdate,
                    onDismiss = onCloseFailure,
                )
                UpdateSheetPage.DownloadError -> FailurePage(
                    icon = "cloud_off",
                    title = "Загрузка прервалась",
                    body = "Нет связи с сервером обновлений. Проверьте интернет и попробуйте ещё " +
                        "раз — приложение не изменилось.",
                    primaryLabel = "Повторить",
                    onPrimary = onUpdate,
                    onDismiss = onCloseFailure,
                )
                // On this page the cancel action only hides the sheet, the same as the other
                // non-offer pages.
                UpdateSheetPage.Permission -> PermissionPage(onHide, onOpenSettings)
            }
        }
    }
}

/** The release info carried by [state], or null for states without one. */
private fun infoOf(state: UpdateState): UpdateInfo? = when (state) {
    is UpdateState.Available -> state.info
    is UpdateState.Downloading -> state.info
    is UpdateState.DownloadFailed -> state.info
    is UpdateState.ReadyToInstall -> state.info
    else -> null
}

/** The shared header: version and subtitle (built by [sheetSubtitle]). */
@Composable
private fun Header(info: UpdateInfo, currentVersionName: String?, today: LocalDate) {
    val colors = MonetaTheme.colors
    val type = MonetaTheme.typography
    Column(
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Доступна версия ${info.versionName}",
            color = colors.onSurface,
            style = type.titleLarge,
        )
        // The subtitle depends on the current version name, the release info and today's date, all
        // passed in from the host.
        val subtitle = sheetSubtitle(currentVersionName, info, today)
        // An empty subtitle emits no Text, so the column does not reserve an extra 2.dp gap for a
        // blank line.
        if (subtitle.isNotEmpty()) {
            Text(text = subtitle, color = colors.onSurfaceVariant, style = type.bodySmall)
        }
    }
}

/** "Что нового" bullets; the block is omitted when there are no changes. */
@Composable
private fun WhatsNew(changes: List<String>) {
    // Returning before emitting anything keeps the parent's spacedBy from adding a gap for an
    // absent block.
    if (changes.isEmpty()) return
    val colors = MonetaTheme.colors
    val type = MonetaTheme.typography
    Column(
        verticalArrangement = Arrangement.spacedBy(Spacing.space1),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text = "Что нового", color = colors.onSurfaceVariant, style = type.labelLarge)
        changes.forEach { change ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
                verticalAlignment = Alignment.Top,
            ) {
                // The bullet is a separate Text, so when a long change wraps, its continuation
                // lines stay indented past the bullet.
                Text(text = "•", color = colors.onSurface, style = type.bodyMedium)
                Text(text = change, color = colors.onSurface, style = type.bodyMedium)
            }
        }
    }
}

/** Right-aligned action row shared by the sheet pages. */
@Composable
private fun Buttons(content: @Composable () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = Spacing.space1),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space2, Alignment.End),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        content()
    }
}

/** Header → bullets (omitted when empty) → trust line → buttons. */
@Composable
private fun AvailablePage(
    info: UpdateInfo,
    currentVersionName: String?,
    today: LocalDate,
    onLater: () -> Unit,
    onUpdate: () -> Unit,
) {
    val colors = MonetaTheme.colors
    Header(info, currentVersionName, today)
    WhatsNew(info.changes)
    Row(
        horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
        verticalAlignment = Alignment.Top,
    ) {
        MtIcon("verified_user", tint = colors.onSurfaceVariant, size = 16.dp)
        Text(
            text = "Скачаем с вашего сервера и проверим файл перед установкой. Данные приложения сохранятся.",
            color = colors.onSurfaceVariant,
            style = MonetaTheme.typography.bodySmall,
        )
    }
    // "Позже" calls later, the same as dismissing this page. "Обновить" calls update.
    Buttons {
        MtButton(text = "Позже", onClick = onLater, variant = ButtonVariant.Text)
        MtButton(text = "Обновить", onClick = onUpdate, icon = "download")
    }
}

/** Progress bar and byte counters; cancelling is an explicit button. */
@Composable
private fun DownloadingPage(
    downloading: UpdateState.Downloading,
    currentVersionName: String?,
    today: LocalDate,
    onCancelDownload: () -> Unit,
    onHide: () -> Unit,
) {
    val colors = MonetaTheme.colors
    val type = MonetaTheme.typography
    Header(downloading.info, currentVersionName, today)
    WhatsNew(downloading.info.changes)
    // Progress is determinate only when a positive total size is known.
    val total = downloading.totalBytes?.takeIf { it > 0 }
    val progressModifier = Modifier
        .fillMaxWidth()
        .height(8.dp)
    if (total != null) {
        // Worked example: 5,000,000 received of 20,000,000 gives 0.25. If 21,000,000 were reported
        // against that total, coerceIn would clamp the result to 1.0. The lambda is rebuilt
        // whenever a new Downloading state or total arrives.
        val progress = remember(downloading, total) {
            { (downloading.receivedBytes.toFloat() / total).coerceIn(0f, 1f) }
        }
        LinearProgressIndicator(
            progress = progress,
            modifier = progressModifier,
            color = colors.primary,
            trackColor = colors.surfaceContainerHighest,
        )
    } else {
        LinearProgressIndicator(
            modifier = progressModifier,
            color = colors.primary,
            trackColor = colors.surfaceContainerHighest,
        )
    }
    // "tnum" requests tabular figures, so every digit takes the same width and the counters do not
    // shift sideways as the numbers change.
    val labelStyle = type.bodyMedium.copy(fontFeatureSettings = "tnum")
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // Example: with a known total the label reads "Скачано X из Y МБ", where both values are
        // formatted by formatMegabytes. Without a total it shows only the received amount.
        Text(
            text = if (total != null) {
                "Скачано ${formatMegabytes(downloading.receivedBytes)} из ${formatMegabytes(total)} МБ"
            } else {
                "Скачано ${formatMegabytes(downloading.receivedBytes)} МБ"
            },
            color = colors.onSurface,
            style = labelStyle,
        )
        // The percentage appears only when a positive total is known, matching the determinate
        // bar.
        if (total != null) {
            Text(
                text = percentText(downloading.receivedBytes, total),
                color = colors.onSurfaceVariant,
                style = labelStyle,
            )
        }
    }
    Text(
        text = "Можно закрыть лист — скачивание продолжится, пока приложение открыто. Установку " +
            "предложим, когда файл будет готов.",
        color = colors.onSurfaceVariant,
        style = type.bodySmall,
    )
    Buttons {
        // "Отменить" calls cancelDownload. "Скрыть" only calls hideSheet, which leaves the
        // download to the controller.
        MtButton(text = "Отменить", onClick = onCancelDownload, variant = ButtonVariant.Text)
        MtButton(text = "Скрыть", onClick = onHide, variant = ButtonVariant.Tonal)
    }
}

/** A failure page: icon + title + body, then actions. */
@Composable
private fun FailurePage(
    icon: String,
    title: String,
    body: String,
    primaryLabel: String,
    onPrimary: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = MonetaTheme.colors
    // Every failure page uses the error tint. The icon name and all texts come from the caller in
    // UpdateSheet.
    MtIcon(icon, tint = colors.error, size = 32.dp)
    Text(text = title, color = colors.onSurface, style = MonetaTheme.typography.titleLarge)
    Text(text = body, color = colors.onSurfaceVariant, style = MonetaTheme.typography.bodyMedium)
    Buttons {
        // "Закрыть" calls the passed onDismiss, which is closeFailure at both call sites. The
        // primary button retries through onPrimary.
        MtButton(text = "Закрыть", onClick = onDismiss, variant = ButtonVariant.Text)
        MtButton(text = primaryLabel, onClick = onPrimary, icon = "refresh")
    }
}

/**
 * Explains why the install permission is needed, shows an illustration of the
 * system toggle and offers to open the system settings.
 */
@Composable
private fun PermissionPage(onHide: () -> Unit, onOpenSettings: () -> Unit) {
    val colors = MonetaTheme.colors
    val type = MonetaTheme.typography
    MtIcon("install_mobile", tint = colors.primary, size = 32.dp)
    Text(
        text = "Разрешите установку",
        color = colors.onSurface,
        style = type.titleLarge,
    )
    Text(
        text = "Обновление ставится не из Google Play, поэтому Android один раз попросит " +
            "разрешить moneta устанавливать приложения. Включите переключатель и вернитесь " +
            "— установка продолжится.",
        color = colors.onSurfaceVariant,
        style = type.bodyMedium,
    )
    // An illustration only: the real switch lives on the system settings screen.
    Box(
        // Hidden from accessibility services, since it is not interactive.
        Modifier
            .fillMaxWidth()
            .dashedBorder(1.dp, colors.outlineVariant, RoundedCornerShape(Radius.md))
            .padding(horizontal = Spacing.space4, vertical = Spacing.space3)
            .clearAndSetSemantics {},
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(Spacing.space3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the label all the width the switch does not use, so long text wraps
            // instead of pushing the switch out of the row.
            Text(
                text = "Разрешить установку из этого источника",
                modifier = Modifier.weight(1f),
                color = colors.onSurface,
                style = type.bodyLarge,
            )
            // A null onCheckedChange makes the Switch non-interactive. checked = true shows the
            // state the user is asked to reach in the system settings.
            Switch(checked = true, onCheckedChange = null)
        }
    }
    Text(
        text = "Так это выглядит в настройках Android. Разрешение можно выключить в любой момент.",
        color = colors.onSurfaceVariant,
        style = type.bodySmall,
    )
    Buttons {
        // "Отмена" only hides the sheet. After "Открыть настройки", returning from the system
        // screen resumes the host, which calls controller.onResumed through the effect in
        // UpdateSheetHost.
        MtButton(text = "Отмена", onClick = onHide, variant = ButtonVariant.Text)
        MtButton(text = "Открыть настройки", onClick = onOpenSettings, icon = "open_in_new")
    }
}
