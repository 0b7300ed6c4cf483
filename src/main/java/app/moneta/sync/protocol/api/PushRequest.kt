/*
 * Serializable request body holding the sync records to push, with none of PullResponse's
 * unknown-type skipping.
 */
package app.moneta.sync.protocol.api

import app.moneta.sync.protocol.merge.SyncRecord
import kotlinx.serialization.Serializable

@Serializable
data class PushRequest(
    val records: List<SyncRecord>,
)
