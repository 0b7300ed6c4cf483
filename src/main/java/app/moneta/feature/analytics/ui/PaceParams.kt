package app.moneta.feature.analytics.ui

import app.moneta.core.analytics.report.PaceBase
import app.moneta.core.model.category.CategoryId

/** Параметры отчёта «Темп». */
data class PaceParams(val base: PaceBase, val envelope: CategoryId?)
