package app.moneta.feature.backup.model

import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * The on-disk shape of a Moneta backup: a SQLite database.
 */
object BackupFileFormat {
    /** Name of the backup format. */
    const val FORMAT = "moneta-backup"

    /**
     * The SQLite "application id" written into the backup file header.
     */
    const val APPLICATION_ID: Int = 0x4D54524B

    /**
     * The backup format version this build writes.
     */
    const val FORMAT_VERSION = 1L

    /** Suggested file extension. */
    const val FILE_EXTENSION: String = "sqlite"

    /**
     * The MIME type a backup is offered under.
     */
    const val MIME_TYPE: String = "application/vnd.sqlite3"

    /**
     * The `moneta-backup-<yyyy>-<MM>-<dd>-<HHmm>.sqlite` name a backup is offered under.
     */
    fun defaultFileName(instant: Instant, timeZone: TimeZone): String {
        // The name uses wall-clock time in the given zone, not UTC, so the same instant can give
        // different names.
        val time = instant.toLocalDateTime(timeZone)
        // Month ordinal is zero-based, hence +1. Each field is zero-padded, so hour 9, minute 7
        // gives "0907".
        val stamp = "${time.year.toString().padStart(4, '0')}-" +
            "${(time.month.ordinal + 1).toString().padStart(2, '0')}-" +
            "${time.day.toString().padStart(2, '0')}-" +
            "${time.hour.toString().padStart(2, '0')}${time.minute.toString().padStart(2, '0')}"
        return "moneta-backup-$stamp.$FILE_EXTENSION"
    }
}
