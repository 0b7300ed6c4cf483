package app.moneta.sync.protocol

import kotlinx.serialization.Serializable

/**
 * A Hybrid Logical Clock timestamp: total order, causality- and clock-skew-aware.
 *
 * Canonical text form is `WWWWWWWWWWWWW-CCCC-<node>`:
 *  - [wallMillis] as 13 zero-padded decimal digits (fits epoch millis through year 2286),
 *  - [counter] as 4 zero-padded lowercase hex digits (0..65535),
 *  - [node] matching `[A-Za-z0-9-]+`.
 *
 * [compareTo] compares the typed fields (wall, counter, node) directly rather than the string
 * form.
 *
 * Serialized as a bare JSON string via [HlcSerializer].
 */
@Serializable(with = HlcSerializer::class)
data class Hlc(val wallMillis: Long, val counter: Int, val node: String) : Comparable<Hlc> {

    init {
        require(wallMillis in 0..MAX_WALL) { "Hlc wall out of range: $wallMillis" }
        require(counter in 0..MAX_COUNTER) { "Hlc counter out of range: $counter" }
        require(node.matches(NODE_REGEX)) { "Hlc node must match [A-Za-z0-9-]+" }
    }

    /**
     * Wall first, then counter, then node, so two clocks that issue the same wall and counter
     * still get a strict, deterministic order by node.
     */
    override fun compareTo(other: Hlc): Int =
        compareValuesBy(this, other, Hlc::wallMillis, Hlc::counter, Hlc::node)

    override fun toString(): String =
        wallMillis.toString().padStart(WALL_DIGITS, '0') +
            "-" +
            counter.toString(16).padStart(COUNTER_DIGITS, '0') +
            "-" +
            node

    companion object {
        /**
         * Parses the canonical form. Strict: `13 digits '-' 4 lowercase-hex '-' node`, with a
         * non-empty node. Uppercase hex is rejected.
         */
        fun parse(text: String): Hlc {
            // 19 is 13 wall digits, a dash, 4 counter digits and a dash, so a longer text has a
            // non-empty node and both dash indexes exist. The node's characters are checked by the
            // init regex.
            require(
                text.length > 19 &&
                    text[WALL_DIGITS] == '-' &&
                    text[WALL_DIGITS + 1 + COUNTER_DIGITS] == '-' &&
                    text.take(WALL_DIGITS).all { it in '0'..'9' } &&
                    text.substring(WALL_DIGITS + 1, WALL_DIGITS + 1 + COUNTER_DIGITS)
                        .all { it in '0'..'9' || it in 'a'..'f' },
            ) { "Malformed Hlc: $text" }

            // Building through the constructor reruns the init checks, so an invalid node is
            // rejected here too.
            return Hlc(
                wallMillis = text.take(WALL_DIGITS).toLong(),
                counter =
                    text.substring(WALL_DIGITS + 1, WALL_DIGITS + 1 + COUNTER_DIGITS).toInt(16),
                node = text.substring(WALL_DIGITS + 1 + COUNTER_DIGITS + 1),
            )
        }
    }
}

private const val WALL_DIGITS = 13
private const val COUNTER_DIGITS = 4
/**
 * This is the largest 13-digit value, so toString never writes more than WALL_DIGITS digits and
 * parse can read back everything it prints.
 */
private const val MAX_WALL = 9_999_999_999_999L
/**
 * 65535 is 0xffff, the largest value that fits in COUNTER_DIGITS hex digits.
 */
private const val MAX_COUNTER = 65535

internal val NODE_REGEX = Regex("[A-Za-z0-9-]+")
