package app.moneta.feature.sync

import org.junit.rules.ExternalResource
import org.koin.core.context.stopKoin

/** Stops the previous test's Koin, which outlives its activity, so each test starts the app afresh. */
class FreshKoin : ExternalResource() {
    override fun before() {
        stopKoin()
    }
}
