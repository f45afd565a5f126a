package uz.softbm.uzbkeyboard

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Minimal [DisposableEffectResult] wrapper to detach a [LifecycleEventObserver]
 * when the composable effect leaves the composition.
 */
class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * This runs when the effect leaves composition or its keys change, so the owner stops holding
     * and notifying the observer.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
