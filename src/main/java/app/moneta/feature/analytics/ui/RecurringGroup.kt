/*
 * Fixed set of recurring-payment report groups, each with a display title and an icon name.
 */
package app.moneta.feature.analytics.ui

/** Группы отчёта о регулярных платежах. */
enum class RecurringGroup(
    val title: String,
    val icon: String,
) {
    PriceUp("Подорожали", "trending_up"),
    NotRegular("Не заведены регулярными", "add_circle"),
    Regular("Уже регулярные", "event_repeat"),
    ;
}
