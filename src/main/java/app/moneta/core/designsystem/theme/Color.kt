/*
 * Holds the app's fixed light and dark Material 3 colour schemes and builds the extra money and
 * chart tokens that sit beside them. extendedColors takes a scheme plus a brightness flag: some
 * tokens are read from the scheme's own roles, and the rest are fixed colours picked by the flag.
 * The caller must pass a scheme and flag that agree, because nothing here checks that DarkColors
 * comes with dark = true. LocalExtendedColors supplies light-mode tokens to any composable that
 * reads it without a provided value.
 */
@file:JvmName("ColorKt")

package app.moneta.core.designsystem.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Moneta colour system: the Material 3 light and dark colour schemes, plus the extra
 * money / data-viz tokens that live on [ExtendedColors].
 */

val LightColors: ColorScheme = lightColorScheme(
    primary = Color(0xFF1E6A5A),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFB4EEDC),
    onPrimaryContainer = Color(0xFF00201A),
    inversePrimary = Color(0xFF86D5C0),
    secondary = Color(0xFF4B635C),
    onSecondary = Color(0xFFFFFFFF),
    secondaryContainer = Color(0xFFCEE9DF),
    onSecondaryContainer = Color(0xFF072019),
    tertiary = Color(0xFF9A4A12),
    onTertiary = Color(0xFFFFFFFF),
    tertiaryContainer = Color(0xFFFFDBC8),
    onTertiaryContainer = Color(0xFF331200),
    background = Color(0xFFF6FAF7),
    onBackground = Color(0xFF171D1B),
    surface = Color(0xFFF6FAF7),
    onSurface = Color(0xFF171D1B),
    surfaceVariant = Color(0xFFDFE4E1),
    onSurfaceVariant = Color(0xFF3F4945),
    surfaceTint = Color(0xFF1E6A5A),
    inverseSurface = Color(0xFF2C3230),
    inverseOnSurface = Color(0xFFEDF2EF),
    error = Color(0xFFBA1A1A),
    onError = Color(0xFFFFFFFF),
    errorContainer = Color(0xFFFFDAD6),
    onErrorContainer = Color(0xFF410002),
    outline = Color(0xFF6F7975),
    outlineVariant = Color(0xFFBEC9C4),
    scrim = Color(0x52000000),
    surfaceBright = Color(0xFFF6FAF7),
    surfaceContainer = Color(0xFFEAEFEC),
    surfaceContainerHigh = Color(0xFFE4E9E6),
    surfaceContainerHighest = Color(0xFFDFE4E1),
    surfaceContainerLow = Color(0xFFEBF0ED),
    surfaceContainerLowest = Color(0xFFFFFFFF),
    surfaceDim = Color(0xFFDFE4E1),
)

/**
 * Mirrors LightColors role by role. Dark inversePrimary equals light primary, and dark primary
 * equals light inversePrimary, so inverse surfaces keep the same brand tone in both themes.
 */
val DarkColors: ColorScheme = darkColorScheme(
    primary = Color(0xFF86D5C0),
    onPrimary = Color(0xFF00382E),
    primaryContainer = Color(0xFF005143),
    onPrimaryContainer = Color(0xFFA2F2DC),
    inversePrimary = Color(0xFF1E6A5A),
    secondary = Color(0xFFB2CCC3),
    onSecondary = Color(0xFF1D352F),
    secondaryContainer = Color(0xFF344C45),
    onSecondaryContainer = Color(0xFFCEE9DF),
    tertiary = Color(0xFFFFB68A),
    onTertiary = Color(0xFF542100),
    tertiaryContainer = Color(0xFF773200),
    onTertiaryContainer = Color(0xFFFFDBC8),
    background = Color(0xFF0F1513),
    onBackground = Color(0xFFDEE4E0),
    surface = Color(0xFF0F1513),
    onSurface = Color(0xFFDEE4E0),
    surfaceVariant = Color(0xFF303634),
    onSurfaceVariant = Color(0xFFBEC9C4),
    surfaceTint = Color(0xFF86D5C0),
    inverseSurface = Color(0xFFDEE4E0),
    inverseOnSurface = Color(0xFF2C3230),
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
    errorContainer = Color(0xFF93000A),
    onErrorContainer = Color(0xFFFFDAD6),
    outline = Color(0xFF89938E),
    outlineVariant = Color(0xFF3F4945),
    scrim = Color(0x80000000),
    surfaceBright = Color(0xFF303634),
    surfaceContainer = Color(0xFF1B211F),
    surfaceContainerHigh = Color(0xFF252B29),
    surfaceContainerHighest = Color(0xFF303634),
    surfaceContainerLow = Color(0xFF191F1D),
    surfaceContainerLowest = Color(0xFF0A0F0E),
    surfaceDim = Color(0xFF0F1513),
)

/** Builds the extended Moneta tokens for the given Material scheme and theme brightness. */
fun extendedColors(scheme: ColorScheme, dark: Boolean): ExtendedColors {
    // The rest are fixed per brightness; light amountIncome and light chartIncome share one value.
    val amountIncome = if (dark) Color(0xFF8BD99A) else Color(0xFF1B6E2F)
    // Derived from the passed scheme rather than the flag, so ink follows whichever scheme's
    // onSurface is given.
    val ink = scheme.onSurface
    // Tied to the scheme's primary, so changing primary in either scheme also recolours in-budget
    // amounts.
    val budgetOk = scheme.primary // green / positive money
    // Fixed per brightness and not taken from the scheme, since neither Material scheme here has a
    // warning role.
    val warn = if (dark) Color(0xFFF3BD4E) else Color(0xFF8A5A00)
    // Over-budget reuses the error role, so it matches error text and containers in the same
    // theme.
    val budgetOver = scheme.error
    // The planned colour and its container pair come from the tertiary triplet. This keeps
    // onPlannedContainer's contrast against plannedContainer as the scheme defines it.
    val planned = scheme.tertiary
    val plannedContainer = scheme.tertiaryContainer
    val onPlannedContainer = scheme.onTertiaryContainer
    val chartIncome = if (dark) Color(0xFF4AA863) else Color(0xFF1B6E2F)
    val chartExpense = if (dark) Color(0xFF7A88D2) else Color(0xFF4C5FA8)
    // Four heat steps in ascending order. The first entry is the lowest intensity and the last is
    // the strongest.
    val chartHeat = if (dark) {
        listOf(Color(0xFF2A323E), Color(0xFF3E4762), Color(0xFF535E8A), Color(0xFF6E7BBC))
    } else {
        listOf(Color(0xFFCED6E1), Color(0xFFAFB9D3), Color(0xFF8C99C4), Color(0xFF5F70B0))
    }
    // In dark, onChartStrong is the same value as DarkColors background; in light it is plain white.
    val onChartStrong = if (dark) Color(0xFF0F1513) else Color(0xFFFFFFFF)
    // Eight fills, the same count as CategoryColor's entries. The dark list holds deep fills and
    // the light list holds pale fills for the same eight slots.
    val categories = if (dark) {
        listOf(
            Color(0xFF264D30), Color(0xFF22405F), Color(0xFF53400F), Color(0xFF5A2633),
            Color(0xFF3D3260), Color(0xFF1D4A4B), Color(0xFF38434A), Color(0xFF5C3318),
        )
    } else {
        listOf(
            Color(0xFFCDEBD3), Color(0xFFCFE1F7), Color(0xFFF7E2B6), Color(0xFFF5D3DB),
            Color(0xFFE2D9F4), Color(0xFFC8ECEC), Color(0xFFDDE3E6), Color(0xFFF8D9C4),
        )
    }
    // Six tag colours in each theme. The dark list is the lighter set, so tags stay readable on
    // dark surfaces.
    val tags = if (dark) {
        listOf(Color(0xFF9FD8A8), Color(0xFFA8C8F0), Color(0xFFE8C46A), Color(0xFFF2AABD),
            Color(0xFFC9B8F2), Color(0xFF8FD6D6))
    } else {
        listOf(Color(0xFF2E6B3A), Color(0xFF2F5F9E), Color(0xFF755600), Color(0xFF9C3A55),
            Color(0xFF5D4A9A), Color(0xFF1F6464))
    }
    // Arguments are positional, so their order must match the ExtendedColors constructor exactly.
    // ink fills two consecutive slots with the same value.
    return ExtendedColors(
        amountIncome,
        ink,
        ink,
        budgetOk,
        warn,
        budgetOver,
        planned,
        plannedContainer,
        onPlannedContainer,
        chartIncome,
        chartExpense,
        chartHeat,
        onChartStrong,
        categories,
        tags,
    )
}

/**
 * A static local makes every reader under a provider recompose when the provided value changes.
 * Its default is built from LightColors with dark = false, so unprovided reads get light tokens.
 */
val LocalExtendedColors: ProvidableCompositionLocal<ExtendedColors> =
    staticCompositionLocalOf { extendedColors(LightColors, false) }
