/*
 * Draws a horizontal slider on a Canvas and turns taps and horizontal drags into values passed to
 * a callback. The symmetric overload only forwards to the min/max version. That version converts
 * between value and x with one linear mapping, used both in the pointer handlers and in the draw
 * block. The thumb radius is inset at each end so the thumb fits inside the canvas. The callback
 * is read through updated state, so handlers keyed only on min and max still call the latest
 * lambda.
 */
package hd.app.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import hd.app.theme.Palette
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

private val TRACK = 1.5.dp
private val ACTIVE = 3.5.dp
private val THUMB_RADIUS = 9.dp

/** Symmetric slider over [-range, range]. */
@Composable
fun TimeSlider(value: Float, range: Float, onChange: (Float) -> Unit, modifier: Modifier = Modifier) {
    TimeSlider(value, -range, range, onChange, modifier)
}

/** Range slider whose active segment runs from zero to [value], with a glowing thumb. */
@Composable
fun TimeSlider(value: Float, min: Float, max: Float, onChange: (Float) -> Unit, modifier: Modifier = Modifier) {
    val onChangeState = rememberUpdatedState(onChange)
    // Falls back to 1 when max is not above min, so the divisions below never divide by zero.
    val span = if (max > min) max - min else 1f
    Canvas(
        modifier
            .height(28.dp)
            .pointerInput(min, max) {
                val pad = THUMB_RADIUS.toPx()
                fun valueAt(x: Float): Float =
                    min + (((x - pad) / (size.width - 2 * pad)).coerceIn(0f, 1f)) * span
                detectTapGestures(onTap = { onChangeState.value(valueAt(it.x)) })
            }
            .pointerInput(min, max) {
                val pad = THUMB_RADIUS.toPx()
                fun valueAt(x: Float): Float =
                    min + (((x - pad) / (size.width - 2 * pad)).coerceIn(0f, 1f)) * span
                detectHorizontalDragGestures(
                    onDragStart = { onChangeState.value(valueAt(it.x)) },
                    onHorizontalDrag = { change, _ ->
                        change.consume()
                        onChangeState.value(valueAt(change.position.x))
                    },
                )
            },
    ) {
        val y = size.height / 2f
        val pad = THUMB_RADIUS.toPx()
        val x0 = pad
        val x1 = size.width - pad
        // Inverse of valueAt; values outside [min, max] are pinned to the track ends.
        fun xv(v: Float) = x0 + ((v - min) / span).coerceIn(0f, 1f) * (x1 - x0)
        // If zero lies outside the range, the active bar starts at the nearer end instead.
        val zeroX = xv(0f)
        val tx = xv(value)

        drawLine(Palette.sliderTrack, Offset(x0, y), Offset(x1, y), TRACK.toPx(), cap = StrokeCap.Round)
        drawLine(Palette.sliderActive, Offset(zeroX, y), Offset(tx, y), ACTIVE.toPx(), cap = StrokeCap.Round)
        // glowing thumb
        drawCircle(
            Brush.radialGradient(
                0f to Palette.sliderActive,
                0.55f to Palette.sliderActive,
                1f to Palette.sliderActive.copy(0f),
                center = Offset(tx, y),
                radius = pad,
            ),
            pad,
            Offset(tx, y),
        )
    }
}
