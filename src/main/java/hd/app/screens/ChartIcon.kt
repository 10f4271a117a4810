/*
 * Draws a 28 dp circle coloured by the chart's saved type. Each of the five types has its own
 * colour, with reflector using the muted text colour. A chart with no summary gets the faint
 * colour.
 */
package hd.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import hd.app.data.SavedChart
import hd.app.theme.Palette
import hd.engine.HdType

/** Кружок цвета типа карты; карта без сводки — бледный кружок. */
@Composable
fun ChartIcon(chart: SavedChart) {
    // The when expression has no else branch, so adding an HdType entry forces a new colour branch
    // here.
    val color = when (chart.summary?.type) {
        HdType.MANIFESTOR -> Palette.typeManifestor
        HdType.GENERATOR -> Palette.typeGenerator
        HdType.MANIFESTING_GENERATOR -> Palette.typeMg
        HdType.PROJECTOR -> Palette.typeProjector
        HdType.REFLECTOR -> Palette.textMuted
        null -> Palette.faint
    }
    // Padding comes before size, so the 12 dp gap sits outside the circle and the background fills
    // only the 28 dp box.
    Box(Modifier.padding(end = 12.dp).size(28.dp).background(color, CircleShape))
}
