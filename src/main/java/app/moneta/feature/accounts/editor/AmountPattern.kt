package app.moneta.feature.accounts.editor

import kotlin.text.Regex

// Optional "-", integer digits, then at most one "." / "," with zero or more fractional digits.
// Text that doesn't match is shown without grouping.
internal val amountPattern = Regex("-?\\d*([.,]\\d*)?")
