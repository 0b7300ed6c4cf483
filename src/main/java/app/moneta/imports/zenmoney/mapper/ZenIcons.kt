@file:JvmName("ZenIconsKt")

package app.moneta.imports.zenmoney.mapper

// ZenMoney stores icons as internal string IDs. Map the common set to Material Symbols
// ligature names.
private val zenIconSymbols: Map<String, String> =
    mapOf(
        "1001_bunch_ingredients" to "grocery",
        "1004_wine_bottle" to "wine_bar",
        "1013_sushi" to "set_meal",
        "1016_coffee_cup" to "coffee",
        "2002_dancing" to "nightlife",
        "2013_scooter" to "electric_scooter",
        "2501_hand_biceps" to "fitness_center",
        "2902_russian" to "translate",
        "3001_bus2" to "directions_bus",
        "3003_bicycle" to "pedal_bike",
        "3006_invalid" to "accessible",
        "3009_heavy_car" to "local_shipping",
        "4001_airport" to "flight",
        "4002_beach" to "beach_access",
        "4501_phone2" to "mobile",
        "5001_coat" to "checkroom",
        "5003_portrait_mode" to "portrait",
        "5401_exterior" to "home",
        "5402_bath" to "bathtub",
        "5405_toothbrush" to "dentistry",
        "5406_cleaning" to "cleaning_services",
        "5505_laptop" to "laptop",
        "6501_doctor_suitecase" to "medical_services",
        "6507_psycology" to "psychology",
        "7001_gift" to "redeem",
        "7002_charity" to "volunteer_activism",
        "7902_dog" to "pets",
        "8001_question" to "help",
        "8503_handshake" to "handshake",
        "9001_cash_receiving" to "payments",
        "9008_give_money" to "send_money",
        "9013_portfolio" to "work",
        "9501_dollar" to "attach_money",
    )

/** Map a `ZenMoney` icon id to a Material Symbols name, or null if unmapped/null. */
fun zenIconToSymbol(zenIcon: String?): String? = zenIcon?.let { zenIconSymbols[it] }
