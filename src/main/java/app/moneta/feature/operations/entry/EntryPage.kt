package app.moneta.feature.operations.entry

/** Internal pages of the entry editor. */
internal enum class EntryPage { Main, Categories, Payee, Tags }
