package app.moneta.core.rates.source

import kotlinx.datetime.LocalDate

/**
 * One day's official fixing: every published currency at the same [date], exactly as the source reports it.
 */
public data class OfficialSnapshot(
    val date: LocalDate,
    val rates: List<FetchedRate>,
)
