/*
 * Delegates straight to logout; nothing is synced, bound or dropped first.
 */
package hd.app.screens

private suspend fun logoutDialogOnly() = logout()
