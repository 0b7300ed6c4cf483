package app.moneta.core.model.common

/**
 * Transient secondary line on a row — shown while its action runs. [Indeterminate]
 * spins; [Determinate] fills in as the action reports progress.
 */
public sealed interface RowProgress {
    public data object Indeterminate : RowProgress
    public data class Determinate(val fraction: Float) : RowProgress
}
