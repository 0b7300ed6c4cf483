/*
 * Defines the three notice kinds that the history state's nullable notice field can hold.
 */
package app.moneta.feature.currency.history

enum class HistoryNotice { SAVE_FAILED, CLEAR_FAILED, OFFICIAL_NOT_LOADED }
