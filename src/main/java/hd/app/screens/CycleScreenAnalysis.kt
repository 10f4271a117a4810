package hd.app.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import hd.app.chart.ChironAnalysis
import hd.app.chart.CycleContext
import hd.app.chart.LunarStory
import hd.app.chart.SaturnAnalysis
import hd.app.chart.SolarAnalysis
import hd.app.chart.UranusAnalysis
import hd.app.data.Features
import hd.engine.CycleKind

/** The analysis page for the cycle's kind. */
@Composable
internal fun ColumnScope.CycleAnalysisPage(ctx: CycleContext) {
    // Any kind not matched below gets the generic CycleAnalysis page.
    when (ctx.kind) {
        CycleKind.SATURN_RETURN -> SaturnAnalysis(ctx)
        CycleKind.URANUS_OPPOSITION -> UranusAnalysis(ctx)
        CycleKind.CHIRON_RETURN -> ChironAnalysis(ctx)
        CycleKind.SOLAR_RETURN -> SolarAnalysis(ctx)
        // The Lunar Return shows its story when `Features.lunarStory` is on;
        // otherwise the generic analysis, like the other kinds.
        CycleKind.LUNAR_RETURN ->
            if (Features.lunarStory) LunarStory(ctx) else CycleAnalysis(ctx)
        else -> CycleAnalysis(ctx)
    }
}
