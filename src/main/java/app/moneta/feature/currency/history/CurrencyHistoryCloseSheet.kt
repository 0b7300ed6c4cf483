/*
 * Suspends while the given sheet state animates the sheet to hidden, so it must run in a
 * coroutine.
 */
package app.moneta.feature.currency.history

import androidx.compose.material3.SheetState

internal suspend fun closeSheet(sheetState: SheetState) {
    sheetState.hide()
}
