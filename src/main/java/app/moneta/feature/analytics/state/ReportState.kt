package app.moneta.feature.analytics.state

/** Состояние отчёта: загрузка, готовые данные или отчёт не настроен. */
interface ReportState<out T> {
    /** Отчёт ещё не рассчитан. */
    data object Loading : ReportState<Nothing>

    /** Готовые данные отчёта. */
    data class Ready<T>(val data: ReportData<T>) : ReportState<T>

    /** Отчёт не настроен. */
    data object NotConfigured : ReportState<Nothing>
}
