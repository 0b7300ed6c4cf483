package app.moneta.core.designsystem.theme

/** The six tag chip colors. */
enum class TagColor { Green, Blue, Ochre, Pink, Lilac, Teal }
