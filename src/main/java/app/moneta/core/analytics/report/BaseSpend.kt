package app.moneta.core.analytics.report

import app.moneta.core.model.category.CategoryId

/**
 * База трат периода: по топ-группам ([byTop]), по конвертам ([byEnvelope]) и итог [total].
 */
internal class BaseSpend(
    val byTop: Map<CategoryId, Long>,
    val byEnvelope: Map<CategoryId, Long>,
    val total: Long,
)
