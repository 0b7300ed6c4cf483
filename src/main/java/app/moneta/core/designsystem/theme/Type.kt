/*
 * Builds the app's text styling from two bundled font sets, Onest and Noto Sans Armenian. A
 * composable loads the fonts into a pair of families, which can then feed a Material type ramp and
 * an amount ramp with tabular figures. Composition locals carry the families and the amount
 * styles, and both fall back to SansSerif when no provider is present. The currency helpers walk a
 * string and set each dram sign in the Armenian family, while every other character keeps the
 * style of the text that draws it.
 */
package app.moneta.core.designsystem.theme

import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import app.moneta.core.designsystem.resources.Res
import app.moneta.core.designsystem.resources.noto_sans_armenian_medium
import app.moneta.core.designsystem.resources.noto_sans_armenian_regular
import app.moneta.core.designsystem.resources.noto_sans_armenian_semibold
import app.moneta.core.designsystem.resources.onest_bold
import app.moneta.core.designsystem.resources.onest_medium
import app.moneta.core.designsystem.resources.onest_regular
import app.moneta.core.designsystem.resources.onest_semibold

import org.jetbrains.compose.resources.Font

/** Armenian dram sign, rendered in the Armenian font family by [currencyGlyphText]. */
const val DRAM_SIGN: Char = '\u058F'

/**
 * Each Font call resolves a resource inside composition, so the calls sit outside remember and act
 * as its keys; FontFamilies is rebuilt only when one of the seven Font objects changes.
 */
@Composable
internal fun rememberFontFamilies(): FontFamilies {
    val onestRegular = Font(Res.font.onest_regular, weight = FontWeight.Normal)
    val onestMedium = Font(Res.font.onest_medium, weight = FontWeight.Medium)
    val onestSemibold = Font(Res.font.onest_semibold, weight = FontWeight.SemiBold)
    val onestBold = Font(Res.font.onest_bold, weight = FontWeight.Bold)
    val notoRegular = Font(Res.font.noto_sans_armenian_regular, weight = FontWeight.Normal)
    val notoMedium = Font(Res.font.noto_sans_armenian_medium, weight = FontWeight.Medium)
    val notoSemibold = Font(Res.font.noto_sans_armenian_semibold, weight = FontWeight.SemiBold)

    return remember(
        onestRegular,
        onestMedium,
        onestSemibold,
        onestBold,
        notoRegular,
        notoMedium,
        notoSemibold,
    ) {
        // The Noto Armenian family holds three weights, with no Bold face, against Onest's four.
        FontFamilies(
            FontFamily(onestRegular, onestMedium, onestSemibold, onestBold),
            FontFamily(notoRegular, notoMedium, notoSemibold),
        )
    }
}

/**
 * Sizes and line heights are in sp; for example, style(f, 14, 20, Medium) gives 14.sp text on
 * 20.sp lines. With tabular set, the OpenType "tnum" feature gives every digit the same width;
 * otherwise no feature settings are applied.
 */
private fun style(
    family: FontFamily,
    size: Int,
    lineHeight: Int,
    weight: FontWeight,
    letterSpacing: TextUnit = 0.sp,
    tabular: Boolean = false,
) = TextStyle(
    fontFamily = family,
    fontSize = size.sp,
    lineHeight = lineHeight.sp,
    fontWeight = weight,
    letterSpacing = letterSpacing,
    fontFeatureSettings = if (tabular) "tnum" else null,
)

/** Material type ramp set in [family]. */
internal fun typography(family: FontFamily): Typography {
    // The display and two larger headline roles keep Material's default metrics and only swap the
    // family; every role from headlineSmall down is fully specified here.
    return Typography(
        displayLarge = Typography().displayLarge.copy(fontFamily = family),
        displayMedium = Typography().displayMedium.copy(fontFamily = family),
        displaySmall = Typography().displaySmall.copy(fontFamily = family),
        headlineLarge = Typography().headlineLarge.copy(fontFamily = family),
        headlineMedium = Typography().headlineMedium.copy(fontFamily = family),
        headlineSmall = style(family, 24, 32, FontWeight.SemiBold),
        titleLarge = style(family, 22, 28, FontWeight.Medium),
        titleMedium = style(family, 16, 24, FontWeight.SemiBold),
        titleSmall = style(family, 14, 20, FontWeight.SemiBold),
        bodyLarge = style(family, 16, 24, FontWeight.Normal),
        bodyMedium = style(family, 14, 20, FontWeight.Normal),
        bodySmall = style(family, 12, 16, FontWeight.Normal),
        labelLarge = style(family, 14, 20, FontWeight.Medium),
        labelMedium = style(family, 12, 16, FontWeight.Medium),
        labelSmall = style(family, 11, 16, FontWeight.Medium, letterSpacing = 0.3.sp),
    )
}

/** Amount styles with tabular figures. */
internal fun amountTypography(family: FontFamily): AmountTypography = AmountTypography(
    hero = style(family, 40, 48, FontWeight.Medium, letterSpacing = (-0.5).sp, tabular = true),
    large = style(family, 28, 36, FontWeight.SemiBold, tabular = true),
    medium = style(family, 16, 24, FontWeight.SemiBold, tabular = true),
    small = style(family, 13, 18, FontWeight.Medium, tabular = true),
)

/**
 * A static local, so a new provided value recomposes the whole subtree under the provider. Its
 * default puts SansSerif in both slots, so reads outside a provider still get a usable family.
 */
internal val LocalFontFamilies: ProvidableCompositionLocal<FontFamilies> = staticCompositionLocalOf {
    FontFamilies(FontFamily.SansSerif, FontFamily.SansSerif)
}

/**
 * The SansSerif amount ramp is used when no provider supplies one.
 */
internal val LocalAmountTypography: ProvidableCompositionLocal<AmountTypography> = staticCompositionLocalOf {
    amountTypography(FontFamily.SansSerif)
}

/** Renders [text] with each [DRAM_SIGN] set in the Armenian font family from [LocalFontFamilies]. */
@Composable
internal fun withCurrencyGlyphs(text: String): AnnotatedString {
    // Read outside remember so that a newly provided family becomes a remember key.
    val armenian = LocalFontFamilies.current.armenian
    // The annotated string is rebuilt only when the text or the Armenian family changes.
    return remember(text, armenian) { currencyGlyphText(text, armenian) }
}

/** Extension form of [withCurrencyGlyphs]. */
@Composable
@JvmName("currencyGlyphsOf")
internal fun String.withCurrencyGlyphs(): AnnotatedString = withCurrencyGlyphs(this)

/**
 * Plain function, usable outside composition. For the text "100 " followed by the sign, four
 * characters are appended unstyled and the sign gets one span. Empty text gives an empty
 * AnnotatedString, and two adjacent signs get two adjacent spans.
 */
internal fun currencyGlyphText(text: String, armenian: FontFamily): AnnotatedString =
    buildAnnotatedString {
        for (char in text) {
            if (char == DRAM_SIGN) {
                // Push, append and pop bracket exactly one character; without the pop, all later
                // text would keep the Armenian family. The 0.em overrides the surrounding
                // tracking, such as hero's -0.5sp, for the sign alone.
                pushStyle(
                    SpanStyle(
                        fontFamily = armenian,
                        // No extra tracking on the sign.
                        letterSpacing = 0.em,
                    ),
                )
                append(char)
                pop()
            } else {
                // No span is added here, so these characters take whatever style the caller draws
                // the string with.
                append(char)
            }
        }
    }
