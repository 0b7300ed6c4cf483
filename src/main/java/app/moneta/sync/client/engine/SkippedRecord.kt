package app.moneta.sync.client.engine

import app.moneta.sync.protocol.merge.EntityType

/**
 * Запись, которая пришла, но не применилась локально: тип сущности, её id и причина пропуска.
 */
data class SkippedRecord(val type: EntityType, val id: String, val reason: String)
