/*
 * Runs a suspending action and reports the outcome through the view model's channels: success
 * signals closedChannel, and a DomainException becomes a message.
 */
package app.moneta.feature.operations.entry

import app.moneta.core.model.common.DomainException

private class RunAction(
    private val action: suspend () -> Unit,
    private val model: EntryViewModel,
    private val failure: (DomainException) -> String,
) {
    suspend operator fun invoke() {
        // Only DomainException is caught, so any other exception reaches the caller, and
        // closedChannel is signalled only if action returns.
        try {
            action()
            model.closedChannel.send(Unit)
        } catch (error: DomainException) {
            handleFailure(error)
        }
    }

    private suspend fun handleFailure(error: DomainException) {
        // A Conflict while post is set still closes after a fixed message; any other failure
        // clears busy and sends the text from failure.
        if (error is DomainException.Conflict && model.post != null) {
            model.messageChannel.send("\u0423\u0436\u0435 \u043f\u0440\u043e\u0432\u0435\u0434\u0435\u043d\u0430")
            model.closedChannel.send(Unit)
        } else {
            model.busy = false
            model.messageChannel.send(failure(error))
        }
    }
}
