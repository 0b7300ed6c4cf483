package app.moneta.feature.backup.settings

/**
 * The app theme. [System] follows the device; [Light]/[Dark] are explicit overrides.
 */
enum class ThemeMode { System, Light, Dark }
