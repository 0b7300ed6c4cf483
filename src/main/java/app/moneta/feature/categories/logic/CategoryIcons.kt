@file:JvmName("CategoryFormKt")

package app.moneta.feature.categories.logic

/** Number of selectable category colors. */
const val CATEGORY_COLOR_SLOTS = 8

/** Generic category icon, also the last entry of [CategoryIcons]. */
const val PLACEHOLDER_ICON = "category"

/** Curated Material Symbols (ligature name) choices for a category. */
val CategoryIcons: List<String> = listOf(
    "shopping_cart", "restaurant", "local_cafe",
    "local_taxi", "directions_car", "local_gas_station",
    "home", "bolt", "wifi",
    "medication", "subscriptions", "sports_esports",
    "checkroom", "pets", "school",
    "flight", "beach_access", "redeem",
    "payments", "work", "savings",
    "percent", "fitness_center", "child_care",
    "celebration", "build", "phone_iphone",
    "local_hospital", "theaters", "menu_book",
    "volunteer_activism", PLACEHOLDER_ICON,
)
