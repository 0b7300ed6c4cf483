package app.moneta.core.model.operation

import app.moneta.core.model.common.ExternalRef
import app.moneta.core.model.common.RecordMeta
import app.moneta.core.model.recurring.RecurringOperationId
import app.moneta.core.model.tag.TagId
import kotlinx.datetime.LocalDate

/** Сохранённая операция. */
public data class Operation(
    public val id: OperationId,
    public val date: LocalDate,
    public val details: OperationDetails,
    public val comment: String?,
    public val tagIds: Set<TagId>,
    public val recurringOperationId: RecurringOperationId?,
    public val originalPayee: String?,
    public val externalRef: ExternalRef?,
    public val meta: RecordMeta,
)
