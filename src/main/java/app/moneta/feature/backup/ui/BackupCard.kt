/*
 * Renders a settings card that shows when the last backup was made, offers export and restore
 * buttons, and reports the current backup operation. The caller supplies the last-export value,
 * the UI state, a time zone and today's date. The state is turned into an optional status via
 * toStatus, which BackupStatusView draws either as a progress bar or as a dismissible success or
 * error row built by StatusRow. The card keeps no state of its own, and every action goes back
 * through the caller's callbacks.
 */
package app.moneta.feature.backup.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.moneta.core.designsystem.component.ButtonVariant
import app.moneta.core.designsystem.component.MtButton
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.feature.backup.settings.BackupUiState
import app.moneta.feature.backup.settings.LastExport
import app.moneta.feature.backup.ui.format.formatBackupDate
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone

/**
 * The same timeZone and today are passed to both formatBackupDate and toStatus, so every date on
 * the card is measured against one reference day.
 */
@Composable
fun BackupCard(
    lastExport: LastExport,
    state: BackupUiState,
    timeZone: TimeZone,
    today: LocalDate,
    onExport: () -> Unit,
    onRestore: () -> Unit,
    onDismissStatus: () -> Unit,
    modifier: Modifier = Modifier,
    restoreBlocked: Boolean = false,
) {
    val colors = MonetaTheme.colors
    val typography = MonetaTheme.typography
    // Computed once and used to disable both buttons, so no second operation can start while one
    // is running.
    val busy = state.isBusy
    // A null result leaves the status area empty.
    val status = state.toStatus(timeZone, today)

    // The first padding sits outside the clipped background and acts as a margin. The last padding
    // sits inside it and insets the content.
    Column(
        modifier = modifier
            .padding(start = Spacing.space4, top = Spacing.space1, end = Spacing.space4)
            .fillMaxWidth()
            .clip(MtShapes.md)
            .background(colors.surfaceContainerLow)
            .padding(Spacing.space4),
        verticalArrangement = Arrangement.spacedBy(Spacing.space3),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(Spacing.space3),
            verticalAlignment = Alignment.Top,
        ) {
            MtIcon("backup", tint = colors.primary)
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                val lastExportText = when (lastExport) {
                    // While loading, no title is rendered at all, so the card doesn't show the
                    // no-copies text before the real value is known.
                    LastExport.Loading -> null
                    LastExport.Never -> "Копий ещё не было"
                    is LastExport.At ->
                        "Последняя копия — ${formatBackupDate(lastExport.time, timeZone, today)}"
                }
                if (lastExportText != null) {
                    Text(
                        text = lastExportText,
                        style = typography.titleSmall,
                        color = colors.onSurface,
                    )
                }
                // Shown for every lastExport value, including Loading.
                Text(
                    text = "Файл хранится там, куда вы его сохранили; в приложении копий нет.",
                    style = typography.bodySmall,
                    color = colors.onSurfaceVariant,
                )
            }
        }

        // FlowRow moves the second button onto a new line when the width can't fit both.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
            verticalArrangement = Arrangement.spacedBy(Spacing.space2),
        ) {
            MtButton(
                text = "Сохранить копию",
                onClick = onExport,
                icon = "upload_file",
                enabled = !busy,
            )
            // Restore needs both conditions to be enabled. For example, with busy false and
            // restoreBlocked true, Restore is disabled while Save stays enabled.
            MtButton(
                text = "Восстановить",
                onClick = onRestore,
                variant = ButtonVariant.Outlined,
                icon = "restore",
                enabled = !busy && !restoreBlocked,
            )
        }

        // Status area, announced politely to accessibility services when it changes.
        Column(
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            verticalArrangement = Arrangement.Top,
        ) {
            // The live-region Column stays in the tree even when status is null, so a status that
            // appears later is announced.
            status?.let { BackupStatusView(it, onDismissStatus) }
        }

        // The same restoreBlocked flag that disables the restore button picks this text, so the
        // explanation always matches the button's state.
        Text(
            text = if (restoreBlocked) {
                "Восстановление недоступно, пока устройство в семье: общие данные хранит сервер. Сначала выйдите из семьи."
            } else {
                "Восстановление заменит все данные на устройстве данными из файла. Перед заменой спросим подтверждение."
            },
            style = typography.bodySmall,
            color = colors.onSurfaceVariant,
        )
    }
}

/**
 * Progress has no dismiss action. Success and Error share StatusRow and differ only in colours,
 * and Error uses the error colour for both icon and text.
 */
@Composable
private fun BackupStatusView(status: BackupStatus, onDismiss: () -> Unit) {
    val colors = MonetaTheme.colors
    val typography = MonetaTheme.typography
    when (status) {
        is BackupStatus.Progress -> {
            Column(verticalArrangement = Arrangement.spacedBy(Spacing.space2)) {
                // No progress value is passed, so the bar is indeterminate.
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = colors.primary,
                    trackColor = colors.surfaceContainerHighest,
                )
                Text(
                    text = status.text,
                    style = typography.bodySmall,
                    color = colors.onSurfaceVariant,
                )
            }
        }
        is BackupStatus.Success ->
            StatusRow("check_circle", colors.primary, status.text, colors.onSurface, onDismiss)
        is BackupStatus.Error ->
            StatusRow("error", colors.error, status.text, colors.error, onDismiss)
    }
}

/**
 * Stacks the icon and message above a right-aligned close button that calls onDismiss.
 */
@Composable
private fun StatusRow(
    icon: String,
    iconTint: Color,
    text: String,
    textColor: Color,
    onDismiss: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.space1)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
            verticalAlignment = Alignment.Top,
        ) {
            MtIcon(icon, size = 20.dp, tint = iconTint)
            Text(
                text = text,
                modifier = Modifier.weight(1f),
                style = MonetaTheme.typography.bodyMedium,
                color = textColor,
            )
        }
        // The full-width row combined with Arrangement.End pushes the close button to the trailing
        // edge.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            MtButton(text = "Закрыть", onClick = onDismiss, variant = ButtonVariant.Text)
        }
    }
}
