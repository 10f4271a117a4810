package hd.app.chart

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import hd.app.theme.Palette

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A chevron step handle placed inside the wheel's box at the given alignment.
 * A positive step shows a left chevron, any other step a right one; tapping
 * the handle animates [turn] in that step's direction.
 */
internal class ArrowContent(
    private val boxScope: BoxScope,
    private val scope: CoroutineScope,
    private val turn: Animatable<Float, AnimationVector1D>,
) {
    @Composable
    operator fun invoke(direction: Alignment, step: Int, description: String) {
        // Modifier.align is only available inside a BoxScope, so it is borrowed from boxScope to
        // place the handle in the wheel's box.
        val box = with(boxScope) { Modifier.align(direction) }
            .size(ARROW_BOX)
        val boxModifier = box.noRipple { launchTurn(scope, turn, step) }
        Box(boxModifier, contentAlignment = Alignment.Center) {
            // Zero is not positive, so a zero step shows the right chevron.
            val chevron = if (step > 0) Icons.Filled.ChevronLeft else Icons.Filled.ChevronRight
            Icon(
                chevron,
                description,
                Modifier.size(26.dp),
                Palette.textMuted,
            )
        }
    }

    private fun launchTurn(scope: CoroutineScope, turn: Animatable<Float, AnimationVector1D>, step: Int) {
        scope.launch {
            // The step is added to the angle the wheel is heading for: step 1 turns a further -12,
            // step -2 a further 24, so repeated taps keep stepping. A new animateTo cancels any turn
            // still running.
            turn.animateTo(
                turn.targetValue + (-step * 12f),
                tween(220, easing = FastOutSlowInEasing),
            )
        }
    }
}
