/*
 * Calls logout and nothing else; charts and folders stay untouched.
 */
package hd.app.screens

private suspend fun logoutOnly() = logout()
