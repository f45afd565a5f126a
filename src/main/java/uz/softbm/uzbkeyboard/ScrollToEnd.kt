package uz.softbm.uzbkeyboard

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.delay

// Waits briefly, brings the requester's target into view, then scrolls to the bottom.
suspend fun scrollToEnd(
    bringIntoViewRequester: BringIntoViewRequester,
    scrollState: ScrollState
) {
    // The fixed 200 ms pause comes before any measuring, so maxValue is read after that delay.
    delay(200)

    bringIntoViewRequester.bringIntoView()
    scrollState.animateScrollTo(scrollState.maxValue)
}
