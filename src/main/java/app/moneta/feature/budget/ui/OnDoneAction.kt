/*
 * Packages a keypad "done" handler as a plain () -> Unit: the rows, focused id, digit count and
 * mutable states are captured at construction and forwarded unchanged to onDone on each
 * invocation.
 */
package app.moneta.feature.budget.ui

import androidx.compose.runtime.MutableState
import app.moneta.feature.budget.state.AllocateRow
import kotlin.uuid.Uuid

internal class OnDoneAction(
    private val rows: List<AllocateRow>,
    private val focused: Uuid,
    private val focusKey: MutableState<String?>,
    private val digits: Int,
    private val text: MutableState<String>,
    private val fresh: MutableState<Boolean>,
    private val keypadShown: MutableState<Boolean>
) : () -> Unit {
    /**
     * The states are shared references, so onDone sees their current values at call time, not at
     * construction.
     */
    override operator fun invoke() {
        onDone(rows, focused, focusKey, digits, text, fresh, keypadShown)
    }
}
