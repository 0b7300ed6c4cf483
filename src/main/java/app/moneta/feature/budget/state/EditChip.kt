/*
 * A quick-pick chip: its kind, display label and money value.
 */
package app.moneta.feature.budget.state

import app.moneta.core.model.money.Money

internal data class EditChip(val kind: EditChipKind, val label: String, val value: Money)
