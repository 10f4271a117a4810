package hd.app.screens

/**
 * Calls action once from a suspend context and returns Unit.
 */
private suspend fun signInRun(action: () -> Unit) = action()
