package hd.app.screens

import hd.app.data.Purchases

/**
 * Calls Purchases.refreshQuietly and returns Unit, discarding any result it gives.
 */
private suspend fun signedInRefreshPurchases() {
    Purchases.refreshQuietly()
}
