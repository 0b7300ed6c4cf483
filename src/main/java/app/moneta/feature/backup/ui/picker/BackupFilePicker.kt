package app.moneta.feature.backup.ui.picker

/**
 * Запускает системные диалоги выбора файла для бэкапа: куда экспортировать и откуда
 * восстанавливать. Итог приходит в колбэки, переданные при создании.
 */
public interface BackupFilePicker {
    /**
     * suggestedName is the initial file name offered in the dialog.
     */
    public fun pickExportTarget(suggestedName: String)

    public fun pickRestoreSource()
}
