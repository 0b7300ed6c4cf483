/*
 * Bundles the update sheet's callbacks for each user action into one holder that can be passed as
 * a single value.
 */
package app.moneta.feature.update.ui

private class SheetActions(
    val onDismiss: () -> Unit,
    val later: () -> Unit,
    val update: () -> Unit,
    val cancelDownload: () -> Unit,
    val hide: () -> Unit,
    val closeFailure: () -> Unit,
    val openSettings: () -> Unit,
)
