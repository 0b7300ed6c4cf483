package app.moneta.feature.analytics.ui

/** Вердикт why-экрана: заголовок [head] и текст [text]. */
internal data class WhyVerdict(val head: String, val text: String)
