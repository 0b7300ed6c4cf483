package app.moneta.feature.budget.state

/** Вид чипа быстрого выбора. */
internal enum class EditChipKind { CoverOverspending, LastMonth, ReturnRest, CloseFreeMinus, AsWas }
