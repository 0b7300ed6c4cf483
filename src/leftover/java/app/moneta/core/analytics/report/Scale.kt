package app.moneta.core.analytics.report

/** The quartiles and maximum of an amount series. */
private class Scale(
    val q1: Long,
    val q2: Long,
    val q3: Long,
    val max: Long,
)
