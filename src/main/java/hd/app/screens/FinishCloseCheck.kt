/*
 * Runs Purchases.chooseClose for the chosen chart and returns whatever it throws, or null when it
 * completes normally.
 */
package hd.app.screens

import hd.app.data.Purchases
import hd.app.data.SavedChart
import kotlinx.coroutines.CoroutineScope

internal class FinishCloseCheck(private val chosen: SavedChart) : suspend (CoroutineScope) -> Throwable? {
  override suspend fun invoke(scope: CoroutineScope): Throwable? =
      runCatching { Purchases.chooseClose(chosen) }.exceptionOrNull()
}
