/*
 * Holds the title and body text that RestoreConfirmDialog shows.
 */
package app.moneta.feature.backup.ui

data class RestoreConfirmation(val title: String, val text: String)
