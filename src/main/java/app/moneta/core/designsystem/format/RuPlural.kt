/*
 * Picks one of three Russian noun forms for a count from its last two digits, ignoring the sign.
 */
package app.moneta.core.designsystem.format

import kotlin.math.absoluteValue

/** Русское склонение: [ruPlural]`(n, "день", "дня", "дней")`. */
fun ruPlural(count: Int, one: String, few: String, many: String): String {
    val mod100 = count.absoluteValue % 100
    val mod10 = count.absoluteValue % 10
    return when {
        // Checked first, since 11–14 end in 1–4 but take many: 112 gives many, 21 gives one.
        mod100 in 11..14 -> many
        mod10 == 1 -> one
        mod10 in 2..4 -> few
        else -> many
    }
}
