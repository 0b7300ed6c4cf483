/*
 * Payee chosen in a picker, with an optional category id.
 */
package app.moneta.feature.operations.picker

import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.payee.PayeeId

data class PayeePick(val id: PayeeId, val name: String, val categoryId: CategoryId? = null)
