package app.moneta.sync.client.store

import app.moneta.core.database.SyncQueries

/**
 * Los valores locales de la sincronización, guardados como pares clave-valor en la base:
 * URL, familia, dispositivo, cursores, estado del motor y la marca de la última sincronización.
 */
class SyncLocal(private val q: SyncQueries) {

  /**
   * Null when the key has no row; executeAsOneOrNull throws if the query yields more than one row.
   */
  fun get(key: String): String? = q.selectLocalValue(key).executeAsOneOrNull()

  /** Guarda el valor; `null` borra la clave. */
  fun set(key: String, value: String?) {
    // A null deletes the row instead of storing a value, so get() returns null again and the
    // nullable properties cannot tell a cleared key from one never set.
    if (value == null) q.deleteLocalValue(key) else q.upsertLocalValue(key, value)
  }

  /** URL base del servidor. */
  var serverUrl: String?
    get() = get(SERVER_URL)
    set(value) = set(SERVER_URL, value)

  /** Identificador del hogar. */
  var familyId: String?
    get() = get(FAMILY_ID)
    set(value) = set(FAMILY_ID, value)

  /** Identificador de este dispositivo. */
  var deviceId: String?
    get() = get(DEVICE_ID)
    set(value) = set(DEVICE_ID, value)

  /** Identificador de la persona miembro. */
  var memberId: String?
    get() = get(MEMBER_ID)
    set(value) = set(MEMBER_ID, value)

  /** Rol del miembro dentro del hogar. */
  var role: String?
    get() = get(ROLE)
    set(value) = set(ROLE, value)

  /** Cursor de sincronización; 0 si no hay ninguno guardado o no es un número. */
  var cursor: Long
    get() = get(CURSOR)?.toLongOrNull() ?: 0L
    set(value) = set(CURSOR, value.toString())

  /** Cursor de la sincronización de divisas; 0 si no hay ninguno guardado o no es un número. */
  var ratesCursor: Long
    get() = get(RATES_CURSOR)?.toLongOrNull() ?: 0L
    set(value) = set(RATES_CURSOR, value.toString())

  /** Última marca HLC. */
  var lastHlc: String?
    get() = get(LAST_HLC)
    set(value) = set(LAST_HLC, value)

  /** Estado del motor de sincronización. */
  var state: String?
    get() = get(STATE)
    set(value) = set(STATE, value)

  /** Momento (epoch) de la última sincronización; `null` si no hay ninguno guardado. */
  var lastSyncAt: Long?
    get() = get(LAST_SYNC_AT)?.toLongOrNull()
    set(value) = set(LAST_SYNC_AT, value?.toString())

  /** Alcance de la descarga. */
  var pullScope: String?
    get() = get(PULL_SCOPE)
    set(value) = set(PULL_SCOPE, value)

  /** La familia, en JSON. */
  var familyJson: String?
    get() = get(FAMILY_JSON)
    set(value) = set(FAMILY_JSON, value)

  /** Persona autora de los cambios de este dispositivo. */
  var authorId: String?
    get() = get("author_id")
    set(value) = set("author_id", value)

  /** Olvida la familia: borra todas sus claves salvo la URL del servidor y la última marca HLC. */
  fun clearFamily() {
    // SERVER_URL, LAST_HLC and the "author_id" key are left out of this list, so they survive; any
    // new per-family key must be listed here or it outlives clearFamily.
    listOf(
      FAMILY_ID, DEVICE_ID, MEMBER_ID, ROLE, CURSOR, RATES_CURSOR, STATE, LAST_SYNC_AT,
      FAMILY_JSON, PULL_SCOPE,
    ).forEach { set(it, null) }
  }

  companion object {
    /**
     * These strings are the stored keys; renaming one leaves its old value unread.
     */
    const val SERVER_URL = "sync.server_url"
    const val FAMILY_ID = "sync.family_id"
    const val DEVICE_ID = "sync.device_id"
    const val MEMBER_ID = "sync.member_id"
    const val ROLE = "sync.role"
    const val CURSOR = "sync.cursor"
    const val RATES_CURSOR = "sync.rates_cursor"
    const val LAST_HLC = "sync.last_hlc"
    const val STATE = "sync.state"
    const val LAST_SYNC_AT = "sync.last_sync_at"
    const val PULL_SCOPE = "sync.pull_scope"
    const val FAMILY_JSON = "sync.family"
  }
}
