/*
 * Serializes Role via LenientEnumSerializer, given all entries and UNKNOWN.
 */
package app.moneta.sync.protocol.api

/**
 * Passing Role.entries means constants added to Role are included automatically.
 */
object RoleSerializer : LenientEnumSerializer<Role>(
    "app.moneta.sync.protocol.api.Role",
    Role.entries,
    Role.UNKNOWN,
)
