package app.moneta.core.analytics.report

import app.moneta.core.model.payee.PayeeId

/** A count of movements, how many have a payee, and the amounts by payee. */
internal class Slice(val count: Int, val withPayee: Int, val byPayee: Map<PayeeId, Long>)
