package app.moneta.core.model.operation

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

// Id de domaine opaque (`kotlin.uuid.Uuid`).
@OptIn(ExperimentalUuidApi::class)
@JvmInline
value class OperationId(val value: Uuid)
