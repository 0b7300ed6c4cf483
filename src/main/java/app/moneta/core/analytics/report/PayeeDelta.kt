package app.moneta.core.analytics.report

import app.moneta.core.model.payee.PayeeId

/** A payee paired with its [Delta]. */
public data class PayeeDelta(val payeeId: PayeeId, val delta: Delta)
