package app.moneta.core.navigation

import kotlinx.serialization.Serializable

/**
 * Детализация «Операции» в аналитике (список операций по фильтрам).
 *
 * @property date опорная дата.
 * @property from начало произвольного диапазона дат.
 * @property to конец произвольного диапазона дат.
 * @property includeSubcategories учитывать подкатегории.
 */
@Serializable
data class AnalyticsOpsRoute(
    val categoryId: String? = null,
    val includeSubcategories: Boolean = true,
    val date: String? = null,
    val payeeId: String? = null,
    val from: String? = null,
    val to: String? = null,
    val tagId: String? = null,
) : Route
