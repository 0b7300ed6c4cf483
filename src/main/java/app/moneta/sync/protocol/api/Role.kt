package app.moneta.sync.protocol.api

import kotlinx.serialization.Serializable

/** Ruolo dell'utente; i valori sconosciuti vengono letti come [UNKNOWN]. */
@Serializable(with = RoleSerializer::class)
enum class Role { OWNER, MEMBER, UNKNOWN }
