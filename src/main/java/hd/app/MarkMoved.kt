package hd.app

import hd.app.data.Purchases
import hd.app.data.SavedChart

// Best-effort: a failure in Purchases.moved is ignored.
internal suspend fun markMoved(chart: SavedChart) {
    // The Result is dropped, so the caller never learns whether the move was recorded.
    runCatching { Purchases.moved(chart) }
}
