package hd.app.screens

import hd.app.data.Account
import hd.app.data.AccountInfo

private suspend fun signedInRefresh(): AccountInfo? {
    Account.refresh()
    // Info is read only after refresh() has returned.
    return Account.info()
}
