package app.moneta.feature.operations.entry

import app.moneta.core.designsystem.component.AmountFieldKind

/**
 * One amount field worth of prepared data: label texts, the current [value], its
 * [currency], and the field's [kind].
 */
public data class AmountFieldUi(
    val label: String,
    val labelEnd: String?,
    val value: String,
    val currency: String,
    val kind: AmountFieldKind,
    /** Optional hint shown under the field (null when there is none). */
    val hint: String? = null,
    /** Optional note on how the amount differs from the rule being posted (null when none). */
    val note: String? = null,
)
