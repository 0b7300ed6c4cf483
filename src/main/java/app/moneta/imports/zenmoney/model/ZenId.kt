package app.moneta.imports.zenmoney.model

/** Id of a ZenMoney record (account, tag, merchant, reminder, marker, transaction): a string. */
typealias ZenId = String

/** Id of a ZenMoney instrument (currency): a number, unlike the record ids. */
typealias InstrumentId = Int
