/*
 * Shared sealed type that lets group headers and category rows sit in one allocation list.
 */
package app.moneta.feature.budget.state

sealed interface AllocateItem
