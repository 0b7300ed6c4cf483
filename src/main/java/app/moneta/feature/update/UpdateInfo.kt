package app.moneta.feature.update

import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

/** Describes an available app update and the APK to download for it. */
@Serializable
data class UpdateInfo(
  val versionCode: Int,
  val versionName: String,
  val apkUrl: String,
  val sha256: String,
  val changes: List<String>,
  val sizeBytes: Long? = null,
  /** Release date; serialized as an ISO date string. */
  val publishedOn: LocalDate? = null,
)
