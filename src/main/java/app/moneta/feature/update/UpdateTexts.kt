package app.moneta.feature.update

import app.moneta.core.designsystem.format.RuDates
import app.moneta.core.model.common.AppUpdateRow
import app.moneta.core.model.common.RowProgress
import app.moneta.core.model.common.RowTone
import kotlin.NoWhenBranchMatchedException
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * A binary megabyte, 1024 × 1024 bytes.
 */
private const val BYTES_IN_MEGABYTE = 1_048_576L

/** Mebibytes rounded to one decimal, with a ru-RU decimal comma. */
internal fun formatMegabytes(bytes: Long): String {
  // Counts in tenths and adds half a megabyte before dividing, so the result rounds half up. For
  // example, 1_100_000 bytes gives (11_000_000 + 524_288) / 1_048_576 = 10, shown as "1,0".
  val decimal = (bytes * 10L + BYTES_IN_MEGABYTE / 2L) / BYTES_IN_MEGABYTE
  return "${decimal / 10L},${decimal % 10L}"
}

/**
 * "40 %" with a non-breaking space and the % mark after the number, clamped to 0..100.
 * Unknown total is 0 %, never an invented fraction.
 */
internal fun percentText(received: Long, total: Long): String {
  // Integer division truncates, so 399 of 1000 shows 39. A received count past the total still
  // shows 100.
  val whole = if (total <= 0L) 0L else (received * 100L / total).coerceIn(0L, 100L)
  return "$whole$NO_BREAK_SPACE%"
}

private const val NO_BREAK_SPACE = "\u00A0"

/** "09:14", two digits a side. */
private fun clockText(local: LocalDateTime): String =
  "${local.hour.toString().padStart(2, '0')}:${local.minute.toString().padStart(2, '0')}"

/**
 * "Проверено сегодня в 09:14" / "… вчера в 09:14" / "… 12 мая в 09:14" (plus the year for another
 * year), or "Ещё не проверялось" when nothing has checked yet.
 */
internal fun checkedAtText(lastCheckAt: Long?, now: Instant, timeZone: TimeZone): String {
  if (lastCheckAt == null) return "Ещё не проверялось"
  val at = Instant.fromEpochMilliseconds(lastCheckAt).toLocalDateTime(timeZone)
  val today = now.toLocalDateTime(timeZone).date
  // Counts calendar days in timeZone, not 24-hour spans. A check at 23:50 viewed at 00:10 the next
  // day reads "вчера". A time after today gives a negative count and falls through to the date
  // form.
  val daysAgo = today.toEpochDays() - at.date.toEpochDays()
  val day =
    when {
      daysAgo == 0L -> "сегодня"
      daysAgo == 1L -> "вчера"
      at.year == today.year -> RuDates.dayMonth(at.date)
      else -> "${RuDates.dayMonth(at.date)} ${at.year}"
    }
  return "Проверено $day в ${clockText(at)}"
}

/** The progress caption: received megabytes, and the total when it is known. */
internal fun downloadingText(versionName: String, receivedBytes: Long, totalBytes: Long?): String =
  if (totalBytes == null) {
    "Скачиваем $versionName · ${formatMegabytes(receivedBytes)} МБ"
  } else {
    "Скачиваем $versionName · ${formatMegabytes(receivedBytes)} из ${formatMegabytes(totalBytes)} МБ"
  }

/**
 * The settings update row derived from [state]: a failure is error-toned, up-to-date carries a
 * check glyph, an in-flight download shows its progress.
 *
 * Returns null on a build without a versionName.
 */
internal fun updateRow(
  state: UpdateState,
  lastCheckAt: Long?,
  versionName: String?,
  now: Instant,
  timeZone: TimeZone,
): AppUpdateRow? {
  // Without a versionName there is no row, whatever the state.
  val version = versionName ?: return null
  val title = "Версия $version"
  if (state == UpdateState.Idle) {
    return AppUpdateRow(
      title,
      checkedAtText(lastCheckAt, now, timeZone),
      null,
      RowTone.Normal,
      "Проверить",
      false,
      null,
      false,
      true,
    )
  }
  if (state == UpdateState.Checking) {
    return AppUpdateRow(title, "Проверяем обновления…", null, RowTone.Normal, null, true, null, false, false)
  }
  if (state == UpdateState.UpToDate) {
    return AppUpdateRow(
      title,
      "Это последняя версия",
      "check_circle",
      RowTone.Normal,
      "Проверить",
      false,
      null,
      false,
      true,
    )
  }
  if (state is UpdateState.CheckFailed) {
    // Every cause reads the same: the sheet is where the difference matters, not the row.
    return AppUpdateRow(
      title,
      "Сервер обновлений недоступен",
      "error",
      RowTone.Error,
      "Повторить",
      false,
      null,
      false,
      true,
    )
  }
  // Idle, Checking, UpToDate and CheckFailed have already returned, but the when still has to be
  // exhaustive. A failed download and a downloaded APK keep the Available row, and sheetPage tells
  // them apart.
  return when (state) {
    is UpdateState.Available -> availableRow(title, state.info)
    is UpdateState.DownloadFailed -> availableRow(title, state.info)
    is UpdateState.ReadyToInstall -> availableRow(title, state.info)
    is UpdateState.Downloading -> {
      val total = state.totalBytes
      // Without a positive total the bar cannot show a fraction.
      val progress =
        if (total != null && total > 0L) {
          // The fraction is clamped in case received passes the reported total. For example, 3 of
          // 4 MiB gives 0.75.
          RowProgress.Determinate((state.receivedBytes.toFloat() / total).coerceIn(0f, 1f))
        } else {
          RowProgress.Indeterminate
        }
      AppUpdateRow(
        title,
        downloadingText(state.info.versionName, state.receivedBytes, state.totalBytes),
        null,
        RowTone.Normal,
        null,
        false,
        progress,
        true,
        true,
      )
    }
    else -> throw NoWhenBranchMatchedException()
  }
}

/** The row for a known newer release, whatever step it is at. */
private fun availableRow(title: String, info: UpdateInfo): AppUpdateRow =
  AppUpdateRow(
    title,
    "Доступна версия ${info.versionName}",
    "new_releases",
    RowTone.Primary,
    "Подробнее",
    false,
    null,
    true,
    true,
  )

/** What the sheet leads with; null where no sheet applies. */
internal fun sheetPage(state: UpdateState): UpdateSheetPage? =
  when {
    // Available is also the page for a ready APK once the permission is no longer needed.
    state is UpdateState.Available -> UpdateSheetPage.Available
    state is UpdateState.Downloading -> UpdateSheetPage.Downloading
    // The permission page comes first while the OS still needs it.
    state is UpdateState.ReadyToInstall ->
      if (state.needsPermission) UpdateSheetPage.Permission else UpdateSheetPage.Available
    // Only a hash mismatch gets its own page. Every other failure shares the generic error page.
    state is UpdateState.DownloadFailed ->
      if (state.reason == UpdateFailure.HashMismatch) UpdateSheetPage.HashMismatch else UpdateSheetPage.DownloadError
    else -> null // Idle, Checking, UpToDate, CheckFailed: no sheet.
  }

/**
 * The sheet's caption: currentName · size · "от 5 мая"; each part is optional and left out when
 * unknown.
 */
internal fun sheetSubtitle(currentName: String?, info: UpdateInfo, today: LocalDate): String {
  // The year is added only when it differs from today's year.
  val published =
    info.publishedOn?.let { date ->
      val md = RuDates.dayMonth(date)
      "от " + if (date.year != today.year) "$md ${date.year}" else md
    }
  // Unknown parts drop out along with their separators. A size alone gives just "5,0 МБ", and all
  // three unknown give an empty string.
  return listOfNotNull(
      currentName?.let { "Сейчас $it" },
      info.sizeBytes?.let { "${formatMegabytes(it)} МБ" },
      published,
    )
    .joinToString(" · ")
}
