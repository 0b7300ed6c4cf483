package app.moneta.core.designsystem.component

/**
 * Изменение значения.
 */
public sealed interface DeltaValue {
    /** Без изменений. */
    public data object Same : DeltaValue

    /**
     * Изменение: [text] — подпись, [up] — направление изменения.
     */
    public data class Change(
        public val text: String,
        public val up: Boolean,
    ) : DeltaValue

    /** Новое значение. */
    public data object New : DeltaValue
}
