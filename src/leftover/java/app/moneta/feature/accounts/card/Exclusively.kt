package app.moneta.feature.accounts.card

// Runs the action and always clears the busy flag afterwards.
private suspend fun AccountCardViewModel.exclusively(action: suspend () -> Unit) {
  try {
    action()
  } finally {
    // Runs on exceptions and cancellation too, so busy cannot stay set.
    busy = false
  }
}
