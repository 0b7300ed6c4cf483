package app.moneta.sync.client.store

import app.moneta.sync.protocol.merge.EntityType
import app.moneta.sync.protocol.merge.FieldValue

/**
 * Un registro del outbox: el estado escrito localmente que aún está pendiente de enviar.
 */
data class OutboxEntry(
  val type: EntityType,
  val id: String,
  /** Snapshot de los campos del registro. */
  val fields: Map<String, FieldValue>,
  /** El servidor lo rechazó. */
  val rejected: Boolean,
)
