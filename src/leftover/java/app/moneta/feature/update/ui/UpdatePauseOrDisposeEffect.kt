/*
 * Pause-or-dispose result for a resume/pause lifecycle effect: when the screen pauses or leaves
 * composition, it tells the update controller that it has paused.
 */
package app.moneta.feature.update.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

import app.moneta.feature.update.UpdateController

private class UpdatePauseOrDisposeEffect(
    private val scope: LifecycleResumePauseEffectScope,
    private val controller: UpdateController,
) : LifecyclePauseOrDisposeEffectResult {

    override fun runPauseOrOnDisposeEffect() {
        with(scope) {
            controller.onPaused()
        }
    }
}
