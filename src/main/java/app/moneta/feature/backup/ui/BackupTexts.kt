/*
 * Turns backup feature state into user-facing Russian text. toStatus maps each BackupUiState to a
 * progress, success or error status and uses message for failures. confirmation builds the restore
 * prompt for a BackupInfo. Both texts that show a date pass the caller's time zone and today's
 * date to formatBackupDate.
 */
package app.moneta.feature.backup.ui

import app.moneta.feature.backup.model.BackupError
import app.moneta.feature.backup.model.BackupInfo
import app.moneta.feature.backup.settings.BackupUiState
import app.moneta.feature.backup.ui.format.formatBackupDate
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone

/**
 * Map the feature state to a presentable status, or null while idle / the confirm dialog owns
 * the interaction.
 */
internal fun BackupUiState.toStatus(
    timeZone: TimeZone,
    today: LocalDate,
): BackupStatus? = when (this) {
    // Returning null means no status is shown for these two states.
    BackupUiState.Idle, is BackupUiState.ConfirmRestore -> null
    // The three in-progress states all give Progress, each with its own wording: saving, checking
    // the file and restoring.
    BackupUiState.Exporting -> BackupStatus.Progress("Сохраняем копию…")
    BackupUiState.PreparingRestore -> BackupStatus.Progress("Проверяем файл…")
    BackupUiState.Restoring -> BackupStatus.Progress("Восстанавливаем данные…")
    is BackupUiState.Exported -> BackupStatus.Success("Копия сохранена: $fileName")
    is BackupUiState.Restored ->
        BackupStatus.Success("Данные восстановлены из копии от ${formatBackupDate(backupCreatedAt, timeZone, today)}")
    is BackupUiState.Failed -> BackupStatus.Error(error.message())
}

/** Ru copy for every BackupError. */
internal fun BackupError.message(): String = when (this) {
    // The when has no else branch, so a new BackupError subtype will not compile until it gets a
    // text here. NewerVersion and UnsupportedFormat share one text that asks the user to update
    // the app.
    BackupError.NotABackup -> {
        "Это не резервная копия moneta. Данные не изменены."
    }

    is BackupError.NewerVersion,
    is BackupError.UnsupportedFormat,
    -> {
        "Копия сделана в более новой версии приложения. Обновите приложение и повторите."
    }

    BackupError.Corrupted -> {
        "Файл копии повреждён. Данные не изменены."
    }

    BackupError.MigrationFailed -> {
        "Не удалось обновить копию до текущей версии. Данные не изменены."
    }

    // Unlike the Corrupted and MigrationFailed texts, this one reports that the restore itself
    // failed and the data was kept.
    BackupError.RolledBack -> {
        "Восстановление не удалось, данные остались прежними."
    }

    BackupError.Io -> {
        "Не удалось прочитать или записать файл. Проверьте доступ к нему и свободное место."
    }
}

/** Ru confirmation copy for a restore, including the migration note when needed. */
internal fun BackupInfo.confirmation(
    timeZone: TimeZone,
    today: LocalDate,
): RestoreConfirmation {
    val date = formatBackupDate(createdAt, timeZone, today)
    val base =
        "Копия от $date. Все данные на устройстве будут заменены данными из этой копии."
    // When needsMigration is set, a second paragraph follows a blank line and says the copy comes
    // from an earlier app version and will be upgraded.
    val message = if (needsMigration) {
        "$base\n\nКопия сделана в предыдущей версии приложения, данные будут обновлены."
    } else {
        base
    }
    // The title is fixed, and only the body changes with the date and the migration flag.
    return RestoreConfirmation(title = "Восстановить копию?", text = message)
}
