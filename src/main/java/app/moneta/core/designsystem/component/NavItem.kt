package app.moneta.core.designsystem.component

/** A navigation item with an optional badge. */
data class NavItem(
    val label: String,
    val icon: String,
    val badge: Boolean = false,
)
