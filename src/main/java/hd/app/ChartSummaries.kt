package hd.app

import hd.app.data.ChartSummary
import hd.app.data.SavedChart

// Summaries keyed by chart id; a chart whose summary can't be built maps to null.
suspend fun chartSummaries(missing: List<SavedChart>): Map<String, ChartSummary?> = buildMap {
    for (c in missing) {
        // Duplicate ids keep only the last chart's summary; empty input gives an empty map.
        put(c.id, runCatching { ChartSummary.of(c) }.getOrNull())
    }
}
