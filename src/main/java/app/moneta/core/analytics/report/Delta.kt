package app.moneta.core.analytics.report

import app.moneta.core.model.money.Money

/**
 * Изменение суммы относительно базы: разница, ratio и метка «нового».
 */
public data class Delta(
    val base: Money,
    val current: Money,
    /** now − base: знак = направление изменения. */
    val diff: Money,
    val ratio: Double?,
    /** Расход появился при пустой базе. */
    val isNew: Boolean,
)
