package hd.app.screens

import hd.app.chart.AwakeningStore
import hd.engine.Chart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Builds the awakening store for the chart in the background.
 * Failures are ignored.
 */
internal suspend fun storeAwakening(natal: Chart) =
    withContext<Unit>(Dispatchers.IO) {
        // The built store is discarded, so only the call's effect matters here.
        runCatching { AwakeningStore.of(natal) }
    }
