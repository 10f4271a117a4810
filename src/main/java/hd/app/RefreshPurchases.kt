package hd.app

import hd.app.data.Purchases

/** Reloads the reader's purchases without surfacing errors. */
suspend fun refreshPurchases() {
    // Callers get no result, so they cannot tell whether the reload worked.
    Purchases.refreshQuietly()
}
