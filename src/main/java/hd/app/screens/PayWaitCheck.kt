/*
 * Queries the payment status of one invoice on the IO dispatcher and reports into the note state.
 * A successful reply is passed to answered with both callbacks; the note says the payment has not
 * arrived only when answered returns false.
 */
package hd.app.screens

import androidx.compose.runtime.MutableState
import hd.app.data.PayStart
import hd.app.data.Purchase
import hd.app.data.Purchases
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Проверяет, дошла ли оплата. */
internal class PayWaitCheck(
    private val inv: PayStart,
    private val onPaid: (Purchase) -> kotlin.Unit,
    private val onFailed: (String) -> kotlin.Unit,
    private val note: MutableState<String?>,
) : suspend (CoroutineScope) -> kotlin.Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val r: Result<Pair<String, Purchase?>> = withContext(Dispatchers.IO) {
        runCatching { Purchases.payStatus(inv.id) }
    }
    r.onSuccess {
        if (!answered(onPaid, onFailed, note, it)) note.value = "Оплата ещё не пришла"
    }
    r.onFailure {
        // A failure without a message falls back to the no-connection text.
        note.value = it.message ?: "Нет связи с сервером"
    }
  }
}
