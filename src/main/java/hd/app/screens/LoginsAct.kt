/*
 * Calls action once and returns its result, from a suspend context.
 */
package hd.app.screens

private suspend fun loginsAct(action: () -> Any?) = action()
