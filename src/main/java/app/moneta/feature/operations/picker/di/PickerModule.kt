/*
 * Registers Koin factories for three picker view models. Each request builds a new instance from
 * container-resolved dependencies plus one caller-supplied parameter, which is matched by
 * position.
 */
package app.moneta.feature.operations.picker.di

import app.moneta.core.model.operation.OperationKind
import app.moneta.core.model.repository.CategoryRepository
import app.moneta.core.model.repository.OperationRepository
import app.moneta.core.model.repository.PayeeRepository
import app.moneta.core.model.repository.TagRepository
import app.moneta.core.model.tag.TagId
import app.moneta.feature.operations.picker.CategoryAllViewModel
import app.moneta.feature.operations.picker.CategoryPickMode
import app.moneta.feature.operations.picker.PayeePickerViewModel
import app.moneta.feature.operations.picker.TagPickerViewModel
import kotlin.time.Clock
import org.koin.core.module.Module
import org.koin.dsl.module

val pickerModule: Module = module {
    // The first parameter passed at injection must be a CategoryPickMode.
    factory { (mode: CategoryPickMode) -> CategoryAllViewModel(get<CategoryRepository>(), mode) }
    // The caller supplies the OperationKind. The Clock, like the repositories, is resolved from
    // the container, so Koin needs a Clock definition when this factory runs.
    factory { (kind: OperationKind) ->
        PayeePickerViewModel(
            get<PayeeRepository>(),
            get<OperationRepository>(),
            get<CategoryRepository>(),
            get<Clock>(),
            kind,
        )
    }
    // The first parameter must be the initial Set of tag ids.
    factory { (initial: Set<TagId>) ->
        TagPickerViewModel(get<TagRepository>(), get<OperationRepository>(), initial)
    }
}
