package hd.app.chart

import hd.app.data.ChartView
import hd.app.data.SavedChart
import hd.engine.Planet
import hd.engine.Side

import hd.app.data.LitKind

/**
 * Binds the fixed arguments once, so callers supply only side and planet to openSide.
 */
internal fun PeopleSideOpener(
    view: ChartView,
    own: Map<Planet, LitKind>,
    shared: Map<Planet, LitKind>,
    open: (Planet) -> Unit,
    chart: SavedChart
): (Side, Planet) -> Unit = { side, planet -> openSide(view, own, shared, open, chart, side, planet) }

/** Every tapped cell opens its planet, as in the people tab; the bound maps and chart only carry context. */
private fun openSide(
    view: ChartView,
    own: Map<Planet, LitKind>,
    shared: Map<Planet, LitKind>,
    open: (Planet) -> Unit,
    chart: SavedChart,
    side: Side,
    planet: Planet,
) = open(planet)
