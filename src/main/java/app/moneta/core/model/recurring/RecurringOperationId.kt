/*
 * Wraps a Uuid so recurring operation ids are a distinct type.
 */
package app.moneta.core.model.recurring

import kotlin.jvm.JvmInline
import kotlin.uuid.Uuid

@JvmInline
value class RecurringOperationId(val value: Uuid)
