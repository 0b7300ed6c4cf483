/*
 * Names five button variants, one of them Planned, as plain enum constants.
 */
package app.moneta.core.designsystem.component

enum class ButtonVariant {
    Filled,
    Tonal,
    Outlined,
    Text,
    Planned,
}
