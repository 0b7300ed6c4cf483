package app.moneta.feature.operations.picker.logic

import app.moneta.core.designsystem.mapping.CategoryVisual
import app.moneta.core.model.category.Category
import app.moneta.core.model.payee.PayeeId
import kotlinx.datetime.LocalDate

/** A payee-picker row: the payee plus stats derived from its operations. */
data class PayeeItem(
    val id: PayeeId,
    val name: String,
    /** The category inferred from the payee's history (null when none can be inferred). */
    val category: Category?,
    val categoryVisual: CategoryVisual?,
    val count: Int,
    val last: LocalDate?,
)
