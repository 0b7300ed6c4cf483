package app.moneta.feature.imports.ui.model

/**
 * One row of the step list; count arrives already grouped in thousands.
 */
data class ProgressStep(
    val title: String,
    val note: String?,
    val status: StepStatus,
    /** The trailing number, or null when none is known for the step. */
    val count: String?,
)
