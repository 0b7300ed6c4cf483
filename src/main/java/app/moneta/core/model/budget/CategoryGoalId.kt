/*
 * Wraps a UUID as a typed identifier for category goals.
 */
package app.moneta.core.model.budget

import kotlin.jvm.JvmInline
import kotlin.uuid.Uuid

@JvmInline
value class CategoryGoalId(
    val value: Uuid
)
