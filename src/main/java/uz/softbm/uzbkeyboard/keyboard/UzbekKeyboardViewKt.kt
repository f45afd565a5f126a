package uz.softbm.uzbkeyboard.keyboard

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Reading through State picks up the latest callbacks and text without restarting this loop.
 */
private suspend fun AwaitPointerEventScope.keyButtonGestures(
    scope: CoroutineScope,
    currentOnPressChanged: State<((Boolean, String) -> Unit)?>,
    currentText: State<String>,
    currentOnClick: State<() -> Unit>,
    hint: String?,
    currentOnLongClick: State<(() -> Unit)?>
) {
    while (true) {
        // Also accepts a down that another handler already consumed.
        awaitFirstDown(requireUnconsumed = false)
        currentOnPressChanged.value?.invoke(true, currentText.value)
        // Backspace repeats while held; other keys fire a long press after the delay.
        if (currentText.value == "⌫") {
            // The first deletion is immediate, then repeats every 50 ms after 400 ms, so a 1 s
            // hold deletes about 14 times.
            currentOnClick.value.invoke()
            val repeatJob = scope.launch {
                delay(400)
                while (isActive) {
                    currentOnClick.value.invoke()
                    delay(50)
                }
            }
            waitForUpOrCancellation()
            repeatJob.cancel()
            currentOnPressChanged.value?.invoke(false, currentText.value)
        } else {
            var isLongPress = false
            val longPressJob = scope.launch {
                delay(400)
                isLongPress = true
                if (hint != null) currentOnPressChanged.value?.invoke(true, hint)
                currentOnLongClick.value?.invoke()
            }
            val up = waitForUpOrCancellation()
            longPressJob.cancel()
            currentOnPressChanged.value?.invoke(false, currentText.value)
            // up is null on cancellation, so a click needs a real release before the long press
            // has fired.
            if (up != null && !isLongPress) {
                currentOnClick.value.invoke()
            }
        }
    }
}
