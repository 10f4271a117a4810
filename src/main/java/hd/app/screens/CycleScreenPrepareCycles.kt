/*
 * Prepares LifeCycles for the chart at the current instant on the IO dispatcher, returning Unit.
 */
package hd.app.screens

import hd.app.data.LifeCycles
import hd.engine.Chart
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun prepareCycles(natal: Chart) = withContext<Unit>(Dispatchers.IO) {
    LifeCycles.prepare(natal, Instant.now())
}
