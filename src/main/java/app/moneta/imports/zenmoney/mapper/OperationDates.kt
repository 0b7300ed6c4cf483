package app.moneta.imports.zenmoney.mapper

import kotlinx.datetime.LocalDate

/**
 * Первая дата операций и самая ранняя дата операции по каждому счёту.
 */
class OperationDates(
	val firstDate: LocalDate?,
	val earliestByAccount: Map<String, LocalDate>,
)
