/*
 * Asks Purchases.payStatus about the invoice id and wraps the returned pair, or anything thrown,
 * in a Result, on the caller's dispatcher.
 */
package hd.app.screens

import hd.app.data.PayStart
import hd.app.data.Purchase
import hd.app.data.Purchases
import kotlinx.coroutines.CoroutineScope

/** Запрашивает состояние оплаты. */
internal class PayStatusCheck(
    private val inv: PayStart,
) : suspend (CoroutineScope) -> kotlin.Result<Pair<String, Purchase?>> {
  override suspend fun invoke(scope: CoroutineScope): Result<Pair<String, Purchase?>> =
      runCatching { Purchases.payStatus(inv.id) }
}
