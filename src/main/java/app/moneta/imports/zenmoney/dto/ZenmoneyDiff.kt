/*
 * Holds one diff payload: a server timestamp plus one list per entity kind.
 */
package app.moneta.imports.zenmoney.dto

import kotlinx.serialization.Serializable

/**
 * Each property has a default, so decoding tolerates missing keys: an absent serverTimestamp reads
 * as 0 and an absent list as empty.
 */
@Serializable
data class ZenmoneyDiff(
    val serverTimestamp: Long = 0,
    val instrument: List<ZenInstrument> = emptyList(),
    val user: List<ZenUser> = emptyList(),
    val account: List<ZenAccount> = emptyList(),
    val tag: List<ZenTag> = emptyList(),
    val budget: List<ZenBudget> = emptyList(),
    val merchant: List<ZenMerchant> = emptyList(),
    val reminder: List<ZenReminder> = emptyList(),
    val reminderMarker: List<ZenReminderMarker> = emptyList(),
    val transaction: List<ZenTransaction> = emptyList(),
)
