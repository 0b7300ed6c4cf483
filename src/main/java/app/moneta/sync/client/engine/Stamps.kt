package app.moneta.sync.client.engine

import app.moneta.sync.protocol.Hlc
import app.moneta.sync.protocol.HlcClock

/**
 * Выдача HLC-меток узла [node] поверх общего [HlcClock]; wall-clock передаётся функцией.
 *
 * [last] держит максимум всех меток, которые мы выдали или приняли через [receive].
 */
class Stamps(node: String, private val wallClock: () -> Long) {
    /** Высший stamp, какой мы только видели; null — ещё не видели. */
    var last: Hlc? = null
        private set

    /** Стенная мс на один следующий stamp; null → [wallClock]. См. [stampAt]. */
    private var wall: Long? = null
    /**
     * The clock reads wall first, so stampAt can pin the wall time for exactly one stamp.
     */
    private val clock = HlcClock(node, { wall ?: wallClock() })

    /**
     * Следующий stamp, привязанный к стенной мс [millis], а не к текущему времени; продвигает [last] и
     * возвращает stamp.
     */
    fun stampAt(millis: Long): Hlc {
        wall = millis
        return try {
            clock.now().also { seen(it) }
        } finally {
            // Cleared in finally so a throwing now() can't leave the pin set and tie every later
            // stamp to the same millis.
            wall = null
        }
    }

    /**
     * Следующий stamp по текущей стенной мс; продвигает [last] и возвращает stamp.
     */
    fun now(): Hlc = clock.now().also { seen(it) }

    /**
     * Продвинуть и часы, и наблюдаемый максимум до [remote], чтобы следующий [now] был выше него.
     */
    fun receive(remote: Hlc) {
        clock.receive(remote)
        // Received stamps raise last too, not only issued ones.
        seen(remote)
    }

    /**
     * Запомнить [t] как новый [last], если он больше текущего или [last] ещё не задан.
     */
    private fun seen(t: Hlc) {
        if (last == null || t > last!!) last = t
    }
}
