package app.moneta.core.database.internal

import app.moneta.core.model.common.AuthorId
import app.moneta.core.model.common.ExternalRef
import app.moneta.core.model.common.ExternalSource
import app.moneta.core.model.common.RecordMeta
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.datetime.LocalDate
import kotlinx.datetime.YearMonth

// Кодирование значений моделей в формат хранения и обратно. Эти функции разделяют
// чтения и записи, поэтому принятые ими решения по кодированию (например, номер
// месяца как порядковый номер enum-а плюс один) должны совпадать на обеих сторонах.

/** Календарный день как `YYYYMMDD`. */
internal fun LocalDate.toDbDate(): Long = year * 10_000L + month.ordinal.plus(1) * 100L + day

/**
 * Inverse of toDbDate. For example, 20240315 gives year 2024, month 3 and day 15. The month is
 * read back as a 1-based number, matching ordinal + 1 on write.
 */
internal fun Long.toLocalDate(): LocalDate = LocalDate(
    year = (this / 10_000L).toInt(),
    month = ((this / 100L) % 100L).toInt(),
    day = (this % 100L).toInt(),
)

/** Календарный месяц как `YYYYMM`. */
internal fun YearMonth.toDbMonth(): Long = year * 100L + month.ordinal.plus(1)

/**
 * Inverse of toDbMonth. For example, 202403 gives year 2024 and month 3.
 */
internal fun Long.toYearMonth(): YearMonth = YearMonth(
    year = (this / 100L).toInt(),
    month = (this % 100L).toInt(),
)

/** Абсолютный момент времени как epoch-milliseconds. */
internal fun Instant.toDbTime(): Long = toEpochMilliseconds()

internal fun Long.toInstant(): Instant = Instant.fromEpochMilliseconds(this)

/**
 * Uuid.parse throws on a string that is not a valid UUID.
 */
internal fun String.toUuid(): Uuid = Uuid.parse(this)

/**
 * Плоские `created_at` / `updated_at` / `deleted_at` / `author_id` из строки
 * восстанавливаются в [RecordMeta].
 */
internal fun metaOf(createdAt: Long, updatedAt: Long, deletedAt: Long?, authorId: String) =
    RecordMeta(
        createdAt = createdAt.toInstant(),
        updatedAt = updatedAt.toInstant(),
        deletedAt = deletedAt?.toInstant(),
        authorId = AuthorId(authorId.toUuid()),
    )

/**
 * Пара `external_source` / `external_id` из строки восстанавливается в [ExternalRef]
 * (или `null`, если хотя бы одно из значений отсутствует).
 */
internal fun externalRefOf(source: String?, id: String?): ExternalRef? = when {
    // Both values are needed, so a lone source or a lone id yields null. valueOf throws for a name
    // that ExternalSource does not declare.
    source != null && id != null -> ExternalRef(ExternalSource.valueOf(source), id)
    else -> null
}

/** SQLite хранит логические значения как INTEGER; `0` — ложь, всё остальное — правда. */
internal fun Long.toBool(): Boolean = this != 0L

/**
 * Writes only 1 for true, although toBool reads any non-zero value as true.
 */
internal fun Boolean.toDb(): Long = if (this) 1L else 0L
