package app.moneta.core.designsystem.chart

/** Function form of [compactAmountLabel]. */
internal object CompactAmountLabel : (Long) -> String {
    /**
     * Lets the formatter be passed wherever a (Long) -> String is expected.
     */
    override fun invoke(value: Long): String = compactAmountLabel(value)
}
