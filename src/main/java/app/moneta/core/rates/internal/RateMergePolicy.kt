package app.moneta.core.rates.internal

import app.moneta.core.model.money.FixedDecimal
import app.moneta.core.model.rate.ExchangeRate
import app.moneta.core.model.rate.RateSource

/**
 * Decides whether an incoming rate record should
 * overwrite the existing one for the same day×currency pair.
 *
 * Rules (in precedence order):
 * 1. Manual rates are sovereign.
 * 2. Official (CBA) outranks the market fallback (MARKET).
 * 3. Equivalent rates are skipped to avoid needless rewrites.
 */
object RateMergePolicy {

    fun shouldWrite(
        existing: ExchangeRate?,
        rate: FixedDecimal,
        source: RateSource,
    ): Boolean {
        // With nothing stored for the pair, any source is written, even MARKET.
        if (existing == null) return true
        // Manual rates are never overwritten by other sources;
        // only another manual write can replace a manual value.
        if (source == RateSource.MANUAL) return true
        // The order of these checks means a MANUAL write is made even when it equals the stored
        // value.
        if (existing.source == RateSource.MANUAL) return false
        // MARKET (fallback) never replaces CBA (official)
        if (source == RateSource.MARKET && existing.source == RateSource.CBA) return false
        // Equivalent: same source + same value — skip
        if (existing.source == source && existing.rate == rate) return false
        // Covers CBA replacing MARKET, and a same-source change. For example, stored MARKET 400.5
        // with incoming CBA 400.5 is written because the sources differ.
        return true
    }

}
