package app.moneta.core.designsystem.component

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier

// Tells the keypad rows whether they should fill the available height.
internal val LocalKeysFillHeight = staticCompositionLocalOf { false }

@Composable
fun CalcKeypad(
    onKey: (CalcKey) -> Unit,
    modifier: Modifier = Modifier,
    backspaceContentDescription: String = "Стереть",
    // Provided to the rows through LocalKeysFillHeight and passed on to CalcKeypadRows.
    fillHeight: Boolean = false,
) {
    // A static local makes a change of fillHeight recompose all content inside this provider, and
    // code reading LocalKeysFillHeight outside any provider gets false.
    CompositionLocalProvider(LocalKeysFillHeight provides fillHeight) {
        CalcKeypadRows(
            onKey = onKey,
            modifier = modifier,
            backspaceContentDescription = backspaceContentDescription,
            fillHeight = fillHeight,
        )
    }
}
