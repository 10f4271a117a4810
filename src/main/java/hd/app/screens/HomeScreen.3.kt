package hd.app.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.SavedChart

/**
 * Shared by every clock in this file.
 */
private val pace = HomePace()

// Пункт открыт, если он бесплатный; иначе нужен requireChart, а для ветки «pair» ещё и карта.
private fun homeScreenOpen(
    requireChart: Boolean,
    chart: SavedChart?,
    branch: HomeBranch,
    pill: HomePill,
): Boolean = pill.free || (requireChart && (branch.id != "pair" || chart != null))

/** Общий цикл: линейное время для сферы и дискретное — для мигания звёзд. */
@Composable
private fun rememberClock(active: Boolean, startSphere: Float = 0f): HomeClock {
    // startSphere is only read on first composition. Later changes to it are ignored.
    val clock = remember { HomeClock(startSphere) }
    // Keyed on active, so the loop restarts when it turns on. While it is off, the loop stops and
    // the clock keeps its last values.
    LaunchedEffect(active) {
        if (!active) return@LaunchedEffect
        // Сфера и мигание обновляются каждый со своим шагом, но от общего начального времени.
        val base = withFrameMillis { it } - (clock.sphere * 1000).toLong()
        var lastSphere = base
        var lastLight = base
        while (true) {
            withFrameMillis { frameMs ->
                val sphereDt = frameMs - lastSphere
                if (sphereDt >= pace.sphereStep) {
                    pace.onFrame(sphereDt)
                    // Reset to the current frame rather than adding the step, so slow frames never
                    // queue up catch-up updates.
                    lastSphere = frameMs
                    clock.sphere = (frameMs - base) / 1000f
                }
                if (frameMs - lastLight >= pace.lightStep) {
                    lastLight = frameMs
                    clock.light = (frameMs - base) / 1000f
                }
            }
        }
    }
    return clock
}

@Composable
private fun SpaceButton(text: String, icon: ImageVector? = null, onClick: () -> Unit) {
    // 50 percent corners turn the button into a pill.
    val shape = RoundedCornerShape(50)
    Row(
        Modifier
            .clip(shape)
            .background(HomeInk.text)
            .clickable(onClick = onClick)
            .padding(horizontal = 22.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (icon != null) {
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 8.dp)
                    .size(18.dp),
                tint = HomeInk.back
            )
        }
        Text(text, color = HomeInk.back, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Фон пустого экрана со звёздами и кнопка добавления карты. */
@Composable
private fun EmptySpace(active: Boolean, onAdd: () -> Unit) {
    val clock = rememberClock(active)
    val stars = remember { Stars() }
    val density = LocalDensity.current.density
    Canvas(
        Modifier
            .fillMaxSize()
            .graphicsLayer { }) {
        stars.draw(this, clock.light, 0.008f, center, 1f, density)
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        SpaceButton("Добавить карту", Icons.Filled.Add, onAdd)
    }
}
