/*
 * Holds what mapOperations produced: mapped operations, deletion tombstones, and each label id
 * those operations use.
 */
package app.moneta.imports.zenmoney.mapper

import app.moneta.imports.zenmoney.model.MappedDeletedOperation
import app.moneta.imports.zenmoney.model.MappedOperation
import app.moneta.imports.zenmoney.model.ZenId

internal class OperationMappingResult(
    val operations: List<MappedOperation>,
    val deleted: List<MappedDeletedOperation>,
    val usedLabelZenIds: Set<ZenId>,
)
