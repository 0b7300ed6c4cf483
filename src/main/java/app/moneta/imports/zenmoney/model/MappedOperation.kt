package app.moneta.imports.zenmoney.model

import kotlin.time.Instant
import kotlinx.datetime.LocalDate

/**
 * Operation keyed by zenId. labelZenIds point to MappedLabel.zenId, and a non-null recurringZenId
 * ties it to a series.
 */
data class MappedOperation(
    val zenId: String,
    val date: LocalDate,
    val details: MappedDetails,
    val comment: String?,
    val labelZenIds: List<String>,
    /** Оригинальное имя контрагента. */
    val originalPayee: String?,
    /** zenId повторяющейся серии Zen; null — обычная операция. */
    val recurringZenId: String?,
    val zenCreated: Instant,
    val zenChanged: Instant,
)
