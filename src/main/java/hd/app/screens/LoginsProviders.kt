package hd.app.screens

import hd.app.data.Account

/**
 * Returns the result of Account.providers() unchanged, from a suspend context.
 */
private suspend fun loginsProviders() = Account.providers()
