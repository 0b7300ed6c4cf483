package app.moneta.core.designsystem

import android.content.ComponentName
import android.graphics.Typeface
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFontFamilyResolver
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.compose.ui.text.font.resolveAsTypeface
import app.moneta.core.designsystem.component.AmountText
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import org.jetbrains.compose.resources.Font
import org.jetbrains.compose.resources.FontResource
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTypeface

/**
 * The nine fonts are read through org.jetbrains.compose.resources from the app's assets. On a phone
 * a font that isn't there silently falls back to the system font, so each font the theme and the
 * icons resolve must name a font file that the assets hold.
 */
@RunWith(RobolectricTestRunner::class)
class FontsTest {
    private val compose = createComposeRule()
    private val app = RuntimeEnvironment.getApplication()

    /** The test host activity, which a merged manifest would declare. */
    private val hostActivity = object : ExternalResource() {
        override fun before() {
            org.robolectric.Shadows.shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }

    @get:Rule val rules: RuleChain = RuleChain.outerRule(hostActivity).around(compose)

    /** Res.font.<name> (internal to the app) through its generated getter. */
    private fun fontResource(name: String): FontResource {
        val font = Class.forName("app.moneta.core.designsystem.resources.Res\$font")
        return Class.forName("app.moneta.core.designsystem.resources.Font0_commonMainKt")
            .getMethod("get" + name.replaceFirstChar(Char::uppercase), font)
            .invoke(null, font.getField("INSTANCE").get(null)) as FontResource
    }

    /** The asset a resolved typeface was loaded from, and its file name. */
    private fun Typeface.asset(): String = Shadow.extract<ShadowTypeface>(this).fontDescription.familyName

    @Test fun themeAndIconFontsLoadFromBundledFiles() {
        val weights = listOf(FontWeight.Normal, FontWeight.Medium, FontWeight.SemiBold, FontWeight.Bold)
        val loaded = mutableListOf<String>()
        compose.setContent {
            MonetaTheme(darkTheme = false) {
                val resolver = LocalFontFamilyResolver.current
                val sans = MonetaTheme.typography.bodyLarge.fontFamily!!
                weights.forEach { loaded += resolver.resolveAsTypeface(sans, it).value.asset() }
                listOf("material_symbols_rounded", "material_symbols_rounded_filled").forEach {
                    loaded += resolver.resolveAsTypeface(FontFamily(Font(fontResource(it)))).value.asset()
                }
                Column {
                    AmountText("15 000 ֏", MonetaTheme.amountTypography.medium, Color.Black)
                    MtIcon("category")
                    MtIcon("category", filled = true)
                }
            }
        }
        // The dram sign is set in the Armenian family.
        val amount = compose.onNodeWithText("15 000 ֏").fetchSemanticsNode().config[SemanticsProperties.Text].single()
        val armenian = amount.spanStyles.single { amount.text[it.start] == '֏' }.item.fontFamily!!
        val resolver = createFontFamilyResolver(app)
        weights.dropLast(1).forEach { loaded += resolver.resolveAsTypeface(armenian, it).value.asset() }

        assertEquals(
            listOf(
                "onest_regular", "onest_medium", "onest_semibold", "onest_bold",
                "material_symbols_rounded", "material_symbols_rounded_filled",
                "noto_sans_armenian_regular", "noto_sans_armenian_medium", "noto_sans_armenian_semibold",
            ).map { "$it.ttf" },
            loaded.map { it.substringAfterLast('/') },
        )
    }
}
