/*
 * Holds two composable text snippets: a title asking whether to delete the rule, and a body
 * warning that scheduled repeats leave the feed and budget.
 */
package app.moneta.feature.operations.recurring

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsRecurringFormScreenKt {
    internal val lambda1247914634: @Composable () -> Unit = {
        Text("Удалить правило?")
    }

    internal val lambda654425963: @Composable () -> Unit = {
        Text("Запланированные повторы пропадут из ленты и бюджета. Проведённые операции останутся.")
    }
}
