/*
 * Loading until mapped data first arrives, then Ready holding the built list UI.
 */
package app.moneta.feature.operations.recurring

import app.moneta.feature.operations.recurring.logic.RecurringListUi

sealed interface RecurringListState {
  data object Loading : RecurringListState

  data class Ready(val list: RecurringListUi) : RecurringListState
}
