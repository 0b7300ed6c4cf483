/*
 * Three states for a progress step row: done, active or waiting.
 */
package app.moneta.feature.imports.ui.model

enum class StepStatus { DONE, ACTIVE, WAITING }
