package hd.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Account
import hd.app.data.PayStart
import hd.app.data.Purchase
import hd.app.data.Purchases
import hd.app.data.SavedChart
import hd.app.theme.Palette
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.ZoneId

/** Выбор пакета и оплата: пакет, условия, автопродление — единым блоком. */
@Composable
fun PayBlock(chart: SavedChart, onLogin: () -> Unit, onPaid: (Purchase) -> Unit) {
    var yearly by remember { mutableStateOf(false) }
    // Auto-renewal stays off until the user ticks it, so paying without touching the box never
    // sets up repeat charges.
    var autoRenew by remember { mutableStateOf(false) } // явное «да» — без автосписания
    // Начатая оплата: пока она есть, вместо блока показывается ожидание.
    var pay by remember { mutableStateOf<PayStart?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val uriHandler = LocalUriHandler.current
    val scope = rememberCoroutineScope()

    // This must match the PlanBox prices below; the yearly 2 508 is 12 × 209, the per-month figure
    // shown on the yearly box.
    val amount = if (yearly) "2 508" else "299"
    // Базовая дата — конец текущей подписки для этой карты, если она ещё идёт, иначе сегодня.
    val acc = Purchases.live?.takeIf { it.fits(chart) }
    // Renewing extends from the current end date, not from today. If the subscription runs until
    // 31 Jan, a monthly plan shows 29 Feb or 28 Feb, because plusMonths clamps to the month's last
    // day.
    val from = acc?.until?.atZone(ZoneId.systemDefault())?.toLocalDate()
        ?: LocalDate.now()
    val until = from.plusMonths(if (yearly) 12 else 1)

    // While a payment is pending, only PayWait is drawn. The remembered plan and consent survive,
    // so going back shows the same choices.
    pay?.let { started ->
        PayWait(
            started = started,
            onPaid = onPaid,
            onFail = { msg ->
                error = msg
                pay = null
            },
            onBack = { pay = null },
        )
        return
    }

    // Пакеты в рамках: выбранный виден сразу
    Row(
        Modifier.fillMaxWidth().padding(top = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        PlanBox(
            period = "Месяц",
            price = "299 ₽",
            note = "в месяц",
            selected = !yearly,
            modifier = Modifier.weight(1f),
        ) { yearly = false }
        PlanBox(
            period = "Год",
            price = "2 508 ₽",
            note = "209 ₽ в месяц",
            selected = yearly,
            modifier = Modifier.weight(1f),
        ) { yearly = true }
    }

    Text(
        (if (acc != null) "Продлит подписку до " else "Подписка до ") + until.format(Formats.date),
        Modifier.padding(top = 12.dp),
        fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
    )
    Text(
        "Автоматическое продление: $amount ₽ раз в " +
            (if (yearly) "год" else "месяц") + " — только с вашего согласия",
        Modifier.padding(top = 6.dp),
        color = Palette.text, fontSize = 13.sp, lineHeight = 18.sp,
    )
    // Без почты автопродление не включается: напоминание перед списанием приходит на почту.
    val noEmail = Account.session?.email?.isEmpty() == true
    // If the email becomes empty after consent was ticked, this clears it so the payment is not
    // started with auto-renewal.
    LaunchedEffect(noEmail) {
        if (noEmail) autoRenew = false
    }
    if (noEmail) {
        Text(
            "Автопродление включается, когда в учётной записи есть почта: туда придёт " +
                "напоминание перед списанием. Добавьте её в «Учётной записи» — или " +
                "оплатите без продления.",
            Modifier.padding(top = 6.dp),
            color = Palette.text, fontSize = 13.sp, lineHeight = 18.sp,
        )
    } else {
        ConsentBox(autoRenew) { autoRenew = it }
    }
    Text(
        if (autoRenew)
            "Следующее списание — ${until.format(Formats.date)}, дальше — раз в " +
                (if (yearly) "год" else "месяц") + ". Письмо придёт за " +
                (if (yearly) "3 дня" else "1 день") + " до списания. Отменить продление " +
                "можно в любой момент в «Моих покупках» или по ссылке из письма. " +
                "Оплатить можно картой или через СБП. Картой банка не из России — " +
                "только без автопродления: снимите отметку."
        else
            "Подписка закончится ${until.format(Formats.date)}, новых списаний не будет. " +
                "Оплатить можно картой или через СБП.",
        color = Palette.textMuted, fontSize = 12.sp, lineHeight = 17.sp,
    )

    // Без учётной записи вместо оплаты — вход
    if (Account.session == null) {
        Text(
            "Подписка хранится в учётной записи. Чтобы оплатить или ввести промокод, войдите.",
            Modifier.padding(top = 16.dp),
            color = Palette.textMuted, fontSize = 13.sp, lineHeight = 18.sp,
        )
        Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.Center) {
            BottomAction("Войти") { onLogin() }
        }
        OfferLink()
        // Without a session the pay button is never reached.
        return
    }

    Row(Modifier.fillMaxWidth().padding(top = 16.dp), horizontalArrangement = Arrangement.Center) {
        BottomAction(if (busy) "…" else "Оплатить $amount ₽") {
            busy = true; error = null
            scope.launch {
                val r = Payments.start(yearly, autoRenew, chart)
                busy = false
                // A start counts only with both an amount and a non-empty id. Anything else shows
                // the service's error or the fallback text.
                if (r.amount != null && !r.id.isNullOrEmpty()) {
                    pay = r
                    // A missing url still switches to PayWait; only the browser step is skipped.
                    r.url?.let { uriHandler.openUri(it) }
                } else error = r.error ?: "платёжный сервис недоступен"
            }
        }
    }
    error?.let { Text(it, Modifier.fillMaxWidth().padding(top = 8.dp), color = Palette.design, fontSize = 12.sp, lineHeight = 16.sp) }
    OfferLink()
}
