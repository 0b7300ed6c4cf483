package app.moneta.feature.analytics.ui

import app.moneta.core.analytics.report.EnvelopePaceDetail
import app.moneta.core.analytics.report.PaceReport

/** Данные отчёта «Темп». */
class PaceData(val report: PaceReport, val envelope: EnvelopePaceDetail?)
