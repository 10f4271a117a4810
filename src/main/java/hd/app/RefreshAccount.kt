package hd.app

import hd.app.data.Account

/** Reloads the reader's account without surfacing errors. */
suspend fun refreshAccount() {
    // Callers get no result, so they cannot tell whether the reload worked.
    Account.refreshQuietly()
}
