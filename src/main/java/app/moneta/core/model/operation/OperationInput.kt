package app.moneta.core.model.operation

import app.moneta.core.model.tag.TagId
import kotlinx.datetime.LocalDate

// Charge de creation/mise a jour d'une operation.
// Les tags ne vivent pas dans `details` mais portent directement sur l'operation.
data class OperationInput(
    val date: LocalDate,
    val details: OperationDetails,
    val comment: String?,
    val tagIds: Set<TagId>,
)
