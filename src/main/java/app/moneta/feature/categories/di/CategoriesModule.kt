package app.moneta.feature.categories.di

import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.category.CategoryKind
import app.moneta.core.model.repository.CategoryRepository
import app.moneta.core.model.repository.OperationRepository
import app.moneta.core.model.repository.RecurringOperationRepository
import app.moneta.core.model.repository.TagRepository
import app.moneta.feature.categories.logic.CategorySegment
import app.moneta.feature.categories.state.CategoriesViewModel
import app.moneta.feature.categories.state.CategoryEditorViewModel

import org.koin.dsl.module

/**
 * Koin hands the parameters over by position, so callers must pass them in this same order. Both
 * ids may be null, and each get() is resolved from the module graph.
 */
val categoriesModule = module {
    // ViewModel-и создаются заново на каждый запрос; аргументы передаются на месте вызова.
    /** CategoriesVM: сегмент передаётся параметром. */
    factory { (segment: CategorySegment) -> CategoriesViewModel(get(), get(), get(), segment) }
    /** Редактор категории: два необязательных id и вид категории передаются параметрами. */
    factory { (parentId: CategoryId?, copyFromId: CategoryId?, kind: CategoryKind?) ->
        CategoryEditorViewModel(get(), get(), get(), parentId, copyFromId, kind)
    }
}
