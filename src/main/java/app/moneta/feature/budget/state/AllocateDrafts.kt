package app.moneta.feature.budget.state

import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.money.Money

/**
 * Черновики «Распределения» — введённые значения, которые держатся, пока БД не подтвердит запись:
 * put → markWritten → reconcile.
 *
 * Черновик снимается, когда записанный черновик подтверждён показанным значением: оно равно
 * записанному либо не входит в ранее известные значения строки. Пока показано одно из старых
 * известных значений, черновик остаётся.
 */
object AllocateDrafts {

    fun put(
        all: Map<CategoryId, Draft>,
        categoryId: CategoryId,
        value: Money,
        shown: Money,
    ): Map<CategoryId, Draft> {
        val prior = all[categoryId]
        if (prior?.value == value) return all // то же значение — черновик не меняется
        // Прежние значения строки запоминаются, чтобы не принять их за подтверждение записи.
        val known = prior?.known?.plus(prior.value) ?: setOf(shown)
        return all + (categoryId to Draft(value, known))
    }

    /**
     * A draft is marked only while it still holds the written value, so a write of an older value
     * cannot mark a newer draft.
     */
    fun markWritten(
        all: Map<CategoryId, Draft>,
        categoryId: CategoryId,
        value: Money,
    ): Map<CategoryId, Draft> = all[categoryId]
        ?.takeUnless { it.value != value || it.written }
        ?.let { all + (categoryId to it.copy(written = true)) }
        ?: all

    fun reconcile(
        all: Map<CategoryId, Draft>,
        shown: Map<CategoryId, Money>,
    ): Map<CategoryId, Draft> = all.filter { (id, draft) ->
        val confirmed = shown[id]
        // Dropped only once written and shown as the written value or as one not known before.
        // Example: known {100}, written 250; shown 100 keeps it, while 250 or 300 drops it.
        !draft.written || confirmed == null ||
            (confirmed != draft.value && confirmed in draft.known)
    }
}
