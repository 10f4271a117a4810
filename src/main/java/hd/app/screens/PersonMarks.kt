/*
 * Builds a chart from the saved chart's moment and passes it, with its id and the other charts, to
 * FractalScan.of.
 */
package hd.app.screens

import hd.app.data.Engine
import hd.app.data.FractalMark
import hd.app.data.FractalScan
import hd.app.data.SavedChart

internal suspend fun personMarks(self: SavedChart, charts: List<SavedChart>): Map<String, FractalMark> =
    FractalScan.of(Engine.chart(self.moment.instant), self.id, charts)
