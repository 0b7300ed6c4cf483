package app.moneta.imports.zenmoney.model

import app.moneta.core.model.money.Money

/** An outdated allocation, identified by its external id, with its amount. */
data class StaleAllocation(val externalId: String, val amount: Money)
