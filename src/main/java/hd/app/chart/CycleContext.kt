package hd.app.chart

import hd.app.data.LifeCycles
import hd.app.data.SavedChart
import hd.engine.Chart
import hd.engine.CycleKind

/** A cycle chart set against the natal chart at a Julian day, with optional end and saved chart. */
data class CycleContext(
    val kind: CycleKind, val natal: Chart, val cycle: Chart, val jd: Double,
    val until: LifeCycles.Until? = null, val saved: SavedChart? = null,
)
