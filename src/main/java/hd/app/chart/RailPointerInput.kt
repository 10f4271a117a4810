/*
 * Turns a long press, then a drag along the rail, into a hover index, and reports that index as
 * the chosen entry when the drag ends.
 */
package hd.app.chart

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Жесты рельса оглавления: долгое нажатие и протаскивание обновляют [hover],
 * после чего выбранный пункт передаётся в [chosen].
 */
internal suspend fun PointerInputScope.railPointerInput(
    pick: State<(Float) -> Int>,
    hover: MutableState<Int>,
    chosen: State<(Int) -> Unit>,
) {
    awaitEachGesture {
        val targetDown = awaitFirstDown()
        // If the press is released or cancelled before the long-press timeout, the gesture ends
        // without setting hover or choosing anything.
        val longPress = awaitLongPressOrCancellation(targetDown.id) ?: return@awaitEachGesture
        hover.value = pick.value(longPress.position.x)
        // Each move re-maps its x position through the current pick, and is consumed.
        drag(longPress.id) { moved ->
            hover.value = pick.value(moved.position.x)
            moved.consume()
        }
        // Runs once drag returns, with the last hovered index.
        chosen.value(hover.value)
    }
}
