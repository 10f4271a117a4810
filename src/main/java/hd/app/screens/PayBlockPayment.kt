/*
 * Starts a payment for the chart on the IO dispatcher, then updates the shared Compose states:
 * busy is cleared, and either the invoice is stored and its url opened, or a message goes into
 * error.
 */
package hd.app.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import hd.app.data.PayStart
import hd.app.data.Purchases
import hd.app.data.SavedChart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Начинает оплату и открывает страницу платежа. */
internal class PayBlockPayment(
    private val chart: SavedChart,
    private val year: MutableState<Boolean>,
    private val renew: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val invoice: MutableState<PayStart?>,
    private val uri: UriHandler,
    private val error: MutableState<String?>,
) : suspend (CoroutineScope) -> kotlin.Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val r: Result<PayStart> = withContext(Dispatchers.IO) {
        kotlin.runCatching {
            // The plan string is "year" when the year flag is set and "month" otherwise; both
            // flags are read at the moment of the call.
            Purchases.pay(if (year.value) "year" else "month", renew.value, chart)
        }
    }
    // Cleared before either branch runs, so busy ends false whether the payment started or failed.
    busy.value = false
    r.onSuccess {
        invoice.value = it
        // ошибка открытия ссылки игнорируется
        runCatching { uri.openUri(it.url) }
    }
    r.onFailure {
        // A failure with no message gets the fixed retry text.
        error.value = it.message ?: "Не получилось начать оплату, попробуйте ещё раз"
    }
  }
}
