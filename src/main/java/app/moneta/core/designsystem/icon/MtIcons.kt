package app.moneta.core.designsystem.icon

/** Symbol constants — a typo becomes a compile error instead of the fallback icon. */
object MtIcons {
    /**
     * Each value must be a ligature name in the bundled subset.
     */
    const val TRANSFER = "currency_exchange"
    const val POSTED = "check_circle"
    const val PLANNED = "event_repeat"
    const val MANUAL = "edit"
    const val REFUND = "undo"
    const val WARNING = "warning"
    const val ERROR = "error"
}
