/*
 * Calls Purchases.chooseClose off the main thread and catches any failure.
 */
package hd.app.screens

import androidx.compose.runtime.MutableState

import hd.app.data.Purchases
import hd.app.data.SavedChart

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickCloseError(onDone: () -> Unit, chart: SavedChart, error: MutableState<String?>) {
    val failure = withContext(Dispatchers.IO) { runCatching { Purchases.chooseClose(chart) }.exceptionOrNull() }
    // A failure with no message gets a fixed fallback text; success sets null and so clears any
    // earlier error.
    error.value = failure?.let { it.message ?: "Нет связи с сервером — попробуйте ещё раз" }
    // Runs back on the caller's context after withContext returns, and only when the call
    // succeeded.
    if (error.value == null) onDone()
}
