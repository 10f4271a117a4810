package hd.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.PayStart
import hd.app.data.Purchase
import hd.app.theme.Palette
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Waits for the payment: polls its status every 3 seconds for up to 15 minutes, and offers
 *  a manual re-check, reopening the payment page, and going back to the tariffs. */
@Composable
fun PayWait(
    inv: PayStart,
    onPaid: (Purchase) -> Unit,
    onFailed: (String) -> Unit,
    onBack: () -> Unit,
) {
    val handler = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    val pollNote = remember { mutableStateOf<String?>(null) }

    // Keyed on the invoice id, so a new invoice restarts polling with a fresh deadline, and
    // leaving the screen cancels it.
    LaunchedEffect(inv.id) {
        val deadline = System.currentTimeMillis() + 15 * 60_000L
        while (System.currentTimeMillis() < deadline) {
            // The wait comes before each check, so the first check happens 3 s in. That gives at
            // most about 300 checks in 15 min (900,000 ms).
            delay(3000)
            // A failed check yields null and is skipped, so network errors never end polling
            // early; the loop just tries again on the next tick.
            val status = withContext(Dispatchers.IO) { inv.checkPayment() }.getOrNull()
            if (status != null && answered(onPaid, onFailed, pollNote, status)) return@LaunchedEffect
        }
        // This is only reached when the deadline passes without answered returning true.
        pollNote.value = "Оплата пока не пришла. Если вы оплатили, нажмите «Проверить ещё раз»"
    }

    Text(
        "Проверяем оплату…",
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 18.dp),
    )
    Text(
        "Оплатите ${inv.amount} ₽ на странице Robokassa, которая открылась " +
            "в браузере, и вернитесь сюда — подписка откроется сама. " +
            "Если после оплаты доступ не открылся в течение часа, " +
            "напишите на support@shop.example.",
        color = Palette.text,
        fontSize = 13.sp,
        lineHeight = 18.sp,
        modifier = Modifier.padding(top = 6.dp),
    )
    pollNote.value?.let {
        Text(
            it,
            color = Palette.design,
            fontSize = 12.sp,
            lineHeight = 16.sp,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
    Row(
        Modifier.fillMaxWidth().padding(top = 16.dp),
        horizontalArrangement = Arrangement.Center,
    ) {
        // This shares pollNote with the background loop, so either one can update the note.
        BottomAction("Проверить ещё раз", onClick = {
            checkAgain(scope, inv, onPaid, onFailed, pollNote)
        })
    }
    Row(
        Modifier.fillMaxWidth().padding(top = 4.dp),
        horizontalArrangement = Arrangement.Center,
    ) {
        Link("Открыть страницу оплаты снова", onClick = {
            openPaymentPage(this, handler, inv)
        })
    }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
    ) {
        Link("Назад к тарифам", onClick = onBack)
    }
}
