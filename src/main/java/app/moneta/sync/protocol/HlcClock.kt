package app.moneta.sync.protocol

/**
 * Hybrid Logical Clock generator.
 *
 * Pure and deterministic apart from the injected [wall] clock, so every rule is
 * property-testable with a controllable fake `now()`:
 *  - **monotonic** — each [now] is strictly greater than the previous, even if [wall] goes
 *    backwards (counter rises; if counter saturates at 65535, wall advances by 1).
 *  - **causal** — after a [receive] merge, later [now] calls order after what it observed.
 *
 * Not thread-safe.
 */
class HlcClock(private val node: String, private val wall: () -> Long) {

    private var lastWall = 0L
    private var lastCounter = 0

    /** Issue the next timestamp; strictly increasing across calls. */
    fun now(): Hlc {
        val physical = wall()
        when {
            physical > lastWall -> {
                lastWall = physical
                lastCounter = 0
            }
            // The wall clock stalled or went backwards, so keep lastWall and raise the counter.
            // Example: last (1000, 3) and wall() returns 990, giving (1000, 4).
            lastCounter < 65535 -> lastCounter++
            else -> {
                // Counter saturated: carry into the next millisecond to stay monotonic.
                lastWall++
                lastCounter = 0
            }
        }
        return Hlc(lastWall, lastCounter, node)
    }

    /** Merge an observed [remote] timestamp so later [now] calls order after it. */
    fun receive(remote: Hlc) {
        // The remote value is adopted without a bump; the next now() bumps it. Example: local
        // (1500, 0), remote (2000, 7), wall 1800, giving (2000, 8).
        if (remote.wallMillis > lastWall ||
            (remote.wallMillis == lastWall && remote.counter > lastCounter)
        ) {
            lastWall = remote.wallMillis
            lastCounter = remote.counter
        }
    }
}
