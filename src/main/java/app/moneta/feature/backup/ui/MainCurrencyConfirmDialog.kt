/*
 * Shows a modal dialog that asks the user to confirm the given currency as the main currency, with
 * Select and Cancel text buttons.
 */
package app.moneta.feature.backup.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.moneta.core.designsystem.component.ButtonVariant
import app.moneta.core.designsystem.component.MtButton
import app.moneta.core.designsystem.theme.withCurrencyGlyphs
import app.moneta.core.model.money.CurrencyCode
import app.moneta.feature.backup.ui.format.currencyLabel

/**
 * The explicit confirm for a main-currency change.
 */
@Composable
fun MainCurrencyConfirmDialog(
    currency: CurrencyCode,
    onConfirm: () -> Unit,
    onCancel: () -> Unit
) {
    // A dismiss request, such as back or a tap outside, calls onCancel just like the Cancel
    // button. Spaces in the currency label become non-breaking spaces so the label stays on one
    // line. Empty icon and text slots leave the title as the only content.
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            MtButton(
                text = "Выбрать",
                onClick = onConfirm,
                variant = ButtonVariant.Text
            )
        },
        dismissButton = {
            MtButton(
                text = "Отмена",
                onClick = onCancel,
                variant = ButtonVariant.Text
            )
        },
        icon = {},
        title = {
            Text(
                withCurrencyGlyphs(
                    "Основная валюта — ${currencyLabel(currency).replace(' ', '\u00A0')}?"
                )
            )
        },
        text = {}
    )
}
