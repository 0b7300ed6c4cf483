package app.moneta.feature.analytics.ui

/** Слово периода в трёх падежах: именительном, предложном и дательном. */
class PeriodNoun(
    val nominative: String,
    val prepositional: String,
    val dative: String,
)
