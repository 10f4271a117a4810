package hd.app.screens

import hd.app.data.Account
import hd.app.data.AccountInfo

private suspend fun signedInOauthFinish(t: String): AccountInfo? {
    Account.oauthFinish(t)
    // Info is read only after oauthFinish(t) has returned.
    return Account.info()
}
