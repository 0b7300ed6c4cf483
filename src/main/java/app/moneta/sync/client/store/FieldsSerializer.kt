/*
 * Provides one serializer that turns a record's field map, keyed by field name, into JSON and
 * back.
 */
package app.moneta.sync.client.store

import app.moneta.sync.protocol.merge.FieldValue
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * SyncStore uses it with syncJson to encode and decode its shadow and outbox snapshots.
 */
internal val fieldsSerializer: KSerializer<Map<String, FieldValue>> =
  MapSerializer(String.serializer(), FieldValue.serializer())
