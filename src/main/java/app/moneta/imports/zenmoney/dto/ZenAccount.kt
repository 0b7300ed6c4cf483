package app.moneta.imports.zenmoney.dto

import kotlinx.serialization.Serializable

/** Account record as sent by ZenMoney; only `id`, `title` and `type` are required. */
@Serializable data class ZenAccount(
    val id: String,
    val title: String,
    val type: String,
    val instrument: Int? = null,
    val inBalance: Boolean = false,
    val savings: Boolean = false,
    val archive: Boolean = false,
    val startBalance: ZenAmount? = null,
    val balance: ZenAmount? = null,
    val percent: ZenAmount? = null,
    val startDate: String? = null,
    val endDateOffset: Int? = null,
    val endDateOffsetInterval: String? = null,
    val capitalization: Boolean? = null,
    val payoffStep: Int? = null,
    val payoffInterval: String? = null,
    val changed: Long = 0L,
)
