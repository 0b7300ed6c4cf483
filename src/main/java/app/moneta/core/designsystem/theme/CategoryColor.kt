package app.moneta.core.designsystem.theme

/**
 * The eight category swatch colours.
 */
enum class CategoryColor {
    /**
     * Entry order sets each ordinal; inserting or reordering shifts every later one.
     */
    Green,
    Blue,
    Ochre,
    Pink,
    Lilac,
    Teal,
    Graphite,
    Terracotta,
}
