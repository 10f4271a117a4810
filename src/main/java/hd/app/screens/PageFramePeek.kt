/*
 * Signals that a peek has started by calling onPeek with true.
 */
package hd.app.screens

internal suspend fun pageFramePeek(onPeek: (Boolean) -> Unit) {
    onPeek(true)
}
