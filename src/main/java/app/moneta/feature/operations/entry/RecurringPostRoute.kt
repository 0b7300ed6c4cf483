package app.moneta.feature.operations.entry

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember

import app.moneta.core.model.common.TodaySource
import app.moneta.core.model.recurring.RecurringOperationId
import app.moneta.core.navigation.Navigator

import kotlin.uuid.Uuid

import kotlinx.coroutines.flow.first
import kotlinx.datetime.LocalDate

import org.koin.compose.koinInject

// Route for the Post path. The occurrence key comes from the route arguments; without an occurrence
// date it falls back to today from the injected TodaySource.
@Composable
fun RecurringPostRoute(
  navigator: Navigator,
  recurringId: String,
  occurrenceDate: String?,
) {
  val source = koinInject<TodaySource>()
  // Starts at null; first() reads today once, so later date changes are not followed.
  val date by produceState<LocalDate?>(null, source) { value = source.observeToday().first() }
  if (occurrenceDate == null && date == null) return // waiting for today — no target until it resolves
  // The date key makes the target rebuild once today resolves.
  val target = remember(recurringId, occurrenceDate, date) { postTarget(recurringId, occurrenceDate, date) }
  EntryScreen(navigator = navigator, target = target)
}

internal fun postTarget(
  recurringId: String,
  occurrenceDate: String?,
  date: LocalDate?,
): EntryTarget.Post {
  // Uuid.parse throws on a malformed recurringId, as LocalDate.parse does on a malformed
  // occurrence date.
  val id = RecurringOperationId(Uuid.parse(recurringId))
  // Without an occurrence date the post keys off `today`, resolved by the caller.
  val occurrence = occurrenceDate?.let { LocalDate.parse(it) } ?: requireNotNull(date) { "Today is needed without an occurrence date" }
  return EntryTarget.Post(id, occurrence)
}
