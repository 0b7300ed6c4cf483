package app.moneta.feature.currency.rates

import app.moneta.core.rates.RefreshResult

/**
 * Статус обновления курсов на экране. `Finished` держит [RefreshResult] завершённого обновления.
 */
sealed interface RefreshStatus {
  /**
   * Idle and InProgress carry no data, so each is a single instance.
   */
  data object Idle : RefreshStatus

  data object InProgress : RefreshStatus

  data class Finished(val result: RefreshResult) : RefreshStatus
}
