/*
 * Turns horizontal drags on the chart into changes of the turn value, counted in gates. Each drag
 * movement snaps turn by the pixels moved divided by pixels per gate. On release, the tracked
 * horizontal velocity is passed on for settling, and a cancelled drag settles with zero velocity.
 */
package hd.app.chart

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun PointerInputScope.handleHorizontalDrag(
    radius: Float,
    ui: CoroutineScope,
    turn: Animatable<Float, AnimationVector1D>,
) {
    // Arc length of one gate (pi/32 rad) in pixels
    val perGate = radius.dp.toPx() * 0.09817477f
    val velTracker = VelocityTracker()
    // A new touch first stops any animation running on turn, so the finger takes over from a
    // settle in progress.
    detectHorizontalDragGestures(
        onDragStart = { velTracker.resetTracking(); ui.launch { stopTurnAnimation(turn) } },
        onDragEnd = { ui.launch { settleFromVelocity(turn, velTracker, perGate) } },
        onDragCancel = { ui.launch { settleToZero(turn) } },
    ) { change, dragAmount ->
        change.consume()
        velTracker.addPosition(change.uptimeMillis, change.position)
        ui.launch { snapByDelta(turn, dragAmount, perGate) }
    }
}
