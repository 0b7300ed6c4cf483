package app.moneta.core.analytics.report

import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.money.Money

/** Одна строка группы: доля категории в расходах. */
public data class SubcategoryShare internal constructor(
    /** Лист — потомок группы, либо сама категория (ее собственные траты). */
    val categoryId: CategoryId,
    /** true — строка «только сама категория», прямые траты родителя без деления по потомкам. */
    val isParentItself: Boolean,
    /** Сумма расхода по строке. */
    val amount: Money,
    /** Число операций. */
    val operationCount: Int,
    /** Изменение относительно базы сравнения. */
    val delta: Delta?,
)
