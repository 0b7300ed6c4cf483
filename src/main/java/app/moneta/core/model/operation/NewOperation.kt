package app.moneta.core.model.operation

import app.moneta.core.model.common.ExternalRef
import app.moneta.core.model.recurring.RecurringOperationId
import kotlin.time.Instant

/**
 * Данные для вставки новой операции. [externalRef] равен `null`, если внешней ссылки нет.
 */
public data class NewOperation(
    public val input: OperationInput,
    public val externalRef: ExternalRef?,
    public val originalPayee: String?,
    public val recurringOperationId: RecurringOperationId?,
    /** Creation time of the row; `null` when not supplied. */
    public val createdAt: Instant? = null,
)
