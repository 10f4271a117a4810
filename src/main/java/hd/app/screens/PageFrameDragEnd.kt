package hd.app.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun pageFrameDragEnd(
    drag: Animatable<Float, AnimationVector1D>,
    width: Float,
    velocity: Float,
    onBack: () -> Unit,
    onPeek: (Boolean) -> Unit,
) {
    // Dragged past 30% of the width or flung fast enough -> go back; else snap home:
    if (drag.value < -width * .3f || velocity < -1500f) {
        onBack(); onPeek(false)
    } else {
        // animateTo suspends, so peek clears only after the return finishes.
        drag.animateTo(0f, tween(180))
        onPeek(false)
    }
}
