package hd.app

import hd.app.data.SavedChart

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Suspends the caller until markMoved returns, running it on the IO dispatcher.
 */
internal suspend fun saveChartInBackground(saved: SavedChart) {
    withContext(Dispatchers.IO) { markMoved(saved) }
}
