/*
 * Supplies a fixed Russian-language title for date picker dialogs.
 */
package app.moneta.core.designsystem.component

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Kept as a composable lambda value so callers can pass it wherever a composable title parameter
 * is expected; padding is 24dp start, 16dp top and 12dp end.
 */
internal val datePickerTitle: @Composable () -> Unit = {
    Text(
        text = "Выберите дату",
        modifier = Modifier.padding(start = 24.dp, top = 16.dp, end = 12.dp),
        style = MaterialTheme.typography.labelMedium
    )
}
