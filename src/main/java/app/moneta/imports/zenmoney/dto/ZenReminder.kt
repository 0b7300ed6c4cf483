package app.moneta.imports.zenmoney.dto

import app.moneta.imports.zenmoney.model.InstrumentId
import app.moneta.imports.zenmoney.model.ZenId
import kotlinx.serialization.Serializable

/** `reminder` entity (recurring templates/schedules). */
@Serializable
data class ZenReminder(
    val id: ZenId,
    val interval: String? = null,
    val step: Int = 0,
    val points: List<Int> = emptyList(),
    val startDate: String,
    val endDate: String? = null,
    @Serializable(with = ZenAmountSerializer::class)
    val income: ZenAmount? = null,
    @Serializable(with = ZenAmountSerializer::class)
    val outcome: ZenAmount? = null,
    val incomeAccount: ZenId? = null,
    val outcomeAccount: ZenId? = null,
    val incomeInstrument: InstrumentId? = null,
    val outcomeInstrument: InstrumentId? = null,
    val tag: List<ZenId>? = null,
    val merchant: ZenId? = null,
    val payee: String? = null,
    val comment: String? = null,
    val changed: Long = 0,
)
