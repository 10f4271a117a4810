package hd.app.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/** Small padlock glyph for a locked pill. */
private val LOCK: ImageVector = outline(
    "M6.5 11h11v9h-11z",
    "M8.8 11V7.8a3.2 3.2 0 0 1 6.4 0V11",
)

@Composable
private fun BoxScope.GlowPill(
    text: String,
    pill: PillBox,
    unlocked: Boolean,
    glowColor: Color,
    glowMode: Int,
    clock: HomeClock,
    enabled: Boolean,
    anchor: () -> Offset,
    layerBlock: GraphicsLayerScope.() -> Unit,
    suppressed: () -> Boolean = { false },
    onClick: () -> Unit,
) {
    val density = LocalDensity.current
    // drawBehind comes before clip, so the glow can spread outside the rounded pill shape.
    Row(
        Modifier
            .offset {
                val p = anchor()
                // anchor() is the pill's centre, so half the size is subtracted to get the
                // top-left corner: a 120×40 px pill at (200, 100) lands at (140, 80). Reading
                // anchor() inside this lambda lets the pill move at placement time.
                IntOffset((p.x - pill.w / 2f).roundToInt(), (p.y - pill.h / 2f).roundToInt())
            }
            .size(width = with(density) { pill.w.toDp() }, height = with(density) { pill.h.toDp() })
            .graphicsLayer {
                // Alpha is applied to each draw call rather than through an offscreen buffer.
                // Because this is set before layerBlock(), the caller's block can override it.
                compositingStrategy = CompositingStrategy.ModulateAlpha
                layerBlock()
            }
            .drawBehind {
                // The glow only follows the clock while unlocked and not suppressed.
                val light = if (unlocked && !suppressed()) clock.light else 0f
                glowOutline(glowColor, light, glowMode, active = unlocked, sd = density.density)
            }
            .clip(RoundedCornerShape(50))
            .clickable(enabled = enabled) { onClick() },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (!unlocked) {
            Icon(
                LOCK,
                contentDescription = null,
                tint = HomeInk.text.copy(alpha = 0.45f),
                modifier = Modifier
                    .padding(end = 4.dp)
                    .size(12.dp),
            )
        }
        // Text width is fixed to pill.textW pixels. Longer labels wrap to at most three lines and
        // then end in an ellipsis.
        Text(
            text,
            color = if (!unlocked) HomeInk.text.copy(alpha = 0.5f) else HomeInk.text,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 15.sp,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
            modifier = Modifier.width(with(density) { pill.textW.toDp() }),
        )
    }
}
