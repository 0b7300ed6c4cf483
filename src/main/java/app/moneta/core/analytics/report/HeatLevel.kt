package app.moneta.core.analytics.report

/** Heat intensity levels, from none to the maximum. */
enum class HeatLevel { NONE, L1, L2, L3, L4, MAX }
