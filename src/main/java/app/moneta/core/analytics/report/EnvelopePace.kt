package app.moneta.core.analytics.report

import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.money.Money

/**
 * Темп расхода конверта: освоено в долях бюджета vs прошло времени в
 * долях периода.
 */
public data class EnvelopePace(
    val categoryId: CategoryId,
    val allocated: Money,
    /** Расход за период. */
    val spent: Money,
    val spentRatio: Double?,
    /** Доля прошедшей части периода. */
    val elapsedRatio: Double,
    val status: PaceStatus,
    val isWarning: Boolean,
)
