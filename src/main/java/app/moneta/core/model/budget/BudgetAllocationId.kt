/*
 * An inline value class wrapping a Uuid, so allocation ids get their own type.
 */
package app.moneta.core.model.budget

import kotlin.uuid.Uuid

@JvmInline
value class BudgetAllocationId(val value: Uuid)
