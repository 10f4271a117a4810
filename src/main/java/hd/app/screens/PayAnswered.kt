package hd.app.screens

import androidx.compose.runtime.MutableState
import hd.app.data.Purchase

/** Разбирает ответ сервера об оплате: пришла покупка — [onPaid], отказ — [onFailed].
 *  false, пока оплата не решена. */
internal fun answered(
    onPaid: (Purchase) -> Unit,
    onFailed: (String) -> Unit,
    note: MutableState<String?>,
    status: Pair<String, Purchase?>,
): Boolean {
    val (state, purchase) = status
    when {
        purchase != null -> onPaid(purchase)
        state == "failed" || state == "canceled" -> onFailed("Оплата не прошла")
        else -> return false
    }
    note.value = null
    return true
}
