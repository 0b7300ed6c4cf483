package app.moneta.sync.client.store

import app.cash.sqldelight.db.QueryResult
import app.moneta.core.database.SyncQueries
import app.moneta.sync.protocol.api.syncJson
import app.moneta.sync.protocol.merge.EntityType
import app.moneta.sync.protocol.merge.FieldValue
import app.moneta.sync.protocol.merge.SyncRecord

/**
 * Almacenes de la sincronización: sombras, outbox y bandeja de entrada.
 */
class SyncStore(private val q: SyncQueries) {

  /** Sombra guardada del registro, o `null` si no hay ninguna. */
  fun shadow(type: EntityType, id: String): Map<String, FieldValue>? =
    q.selectShadow(type.name, id).executeAsOneOrNull()?.let(::decode)

  /**
   * Delete then insert keeps at most one shadow per type and id, which shadow() relies on through
   * executeAsOneOrNull.
   */
  fun setShadow(type: EntityType, id: String, fields: Map<String, FieldValue>) {
    q.deleteShadow(type.name, id)
    q.insertShadow(type.name, id, encode(fields))
  }

  /** Entrada del outbox de un registro, o `null` si no hay pendiente. */
  fun outbox(type: EntityType, id: String): OutboxEntry? =
    q.selectOutbox(type.name, id).executeAsOneOrNull()?.let {
      OutboxEntry(type, id, decode(it.fields), rejected = it.rejected != 0L)
    }

  /** La cola pendiente; se omiten las filas con un tipo de entidad desconocido. */
  fun pendingOutbox(): List<OutboxEntry> =
    q.selectOutboxPending().executeAsList().mapNotNull { row ->
      val type = EntityType.entries.find { it.name == row.entity_type } ?: return@mapNotNull null
      // rejected is always false here, whatever the stored row holds.
      OutboxEntry(type, row.record_id, decode(row.fields), rejected = false)
    }

  /**
   * Fija el estado pendiente de un registro. Un snapshot vacío lo retira de la cola.
   */
  fun setOutbox(type: EntityType, id: String, fields: Map<String, FieldValue>, keepRejection: Boolean = false) {
    q.deleteOutbox(type.name, id)
    // The flag is stored as 1 or 0, and outbox() reads any nonzero value as rejected.
    if (fields.isNotEmpty()) q.insertOutbox(type.name, id, encode(fields), if (keepRejection) 1L else 0L)
  }

  /**
   * Añade registros descargados a la bandeja, indexados por revisión.
   * Reemplaza la entrada previa del mismo registro. Los registros sin revisión se omiten.
   */
  fun addInbox(records: List<SyncRecord>) {
    records.forEach { r ->
      val revision = r.revision ?: return@forEach
      // Deleting by type and id first keeps one inbox entry per record; the later record in the
      // list wins even with a lower revision, e.g. revision 5 then 3 leaves 3.
      q.deleteInboxRecord(r.type.name, r.id)
      q.insertInbox(revision, r.type.name, r.id, syncJson.encodeToString(SyncRecord.serializer(), r))
    }
  }

  /** Elimina una entrada de la bandeja por su revisión. */
  fun removeInbox(revision: Long): QueryResult<Long> = q.deleteInboxRevision(revision)

  /** Toda la bandeja. */
  fun inbox(): List<SyncRecord> =
    q.selectInbox().executeAsList().map { syncJson.decodeFromString(SyncRecord.serializer(), it.record) }

  /** Vacía bandeja, cola y sombras. */
  fun clearAll() {
    q.clearInbox()
    q.clearOutbox()
    q.clearShadow()
  }

  private fun encode(fields: Map<String, FieldValue>): String = syncJson.encodeToString(fieldsSerializer, fields)

  private fun decode(s: String): Map<String, FieldValue> = syncJson.decodeFromString(fieldsSerializer, s)
}
