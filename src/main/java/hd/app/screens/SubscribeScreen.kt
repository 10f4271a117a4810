/*
 * Runs the subscription checkout for one saved chart as a small state machine: the main composable
 * holds the chosen chart, the chosen close person, the finished purchase and the current step, and
 * each step value renders its own page. The user confirms or picks their chart, may pick a close
 * person through a confirmation dialog, and then pays or redeems a promo code. Both the payment
 * path and the promo path end in a shared finish callback, which may also register the close
 * person before the done page appears. The payment block starts a payment on the IO dispatcher,
 * opens its page in the browser and swaps itself for a waiting view that polls the payment status.
 */
package hd.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.chart.CloseConfirm
import hd.app.data.Folder
import hd.app.data.Purchase
import hd.app.data.Purchases
import hd.app.data.SavedChart
import hd.app.theme.Palette
import kotlinx.coroutines.launch
import java.time.ZoneId
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import java.time.LocalDateTime
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalUriHandler
import hd.app.data.Account
import hd.app.data.PayStart
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import androidx.compose.foundation.background
import hd.app.chart.PromoLine
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import kotlinx.coroutines.CoroutineScope

/** Ссылка на публичную оферту. */
private const val OFFER_URL = "https://offer.example/legal/oferta.html"
// Цена подписки на год.
private const val YEAR_PRICE = "2 508"

/**
 * Выпуск подписки на карту в 3 шага:
 *   1) подтверждение карты (твоя) — что именно откроется;
 *   2) близкий человек — выбор его карты здесь же (можно пропустить);
 *   3) срок и оплата.
 */
@Composable
fun SubscribeScreen(
    charts: List<SavedChart>,
    folders: List<Folder>,
    chart: SavedChart?,
    onLogin: () -> Unit,
    onNew: () -> Unit,
    onDone: () -> Unit
) {
    // The passed chart is kept only if a chart with the same id is in the list; otherwise the flow
    // starts with no chart. Because remember has no keys, later changes to charts or chart do not
    // reset this choice.
    var me by remember { mutableStateOf(chart?.takeIf { c -> charts.any { k -> k.id == c.id } }) }
    var step by remember {
        // Starts on confirmation when a chart is already known, otherwise on the picker.
        mutableStateOf(if (me != null) SubStep.ME else SubStep.PICK_ME)
    }
    // close is the confirmed close person, asking is the one whose confirmation dialog is open,
    // done is the purchase from payment or promo, and closeError is the message from registering
    // the close person after payment.
    var close by remember { mutableStateOf<SavedChart?>(null) }
    var asking by remember { mutableStateOf<SavedChart?>(null) }
    var done by remember { mutableStateOf<Purchase?>(null) }
    var closeError by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    when (step) {
        // Renders nothing while me is null; step becomes ME or PAY only after a chart is set, or
        // at start when the passed chart was found in the list.
        SubStep.ME -> me?.let { chart ->
            StepPage(
                kicker = "Шаг 1 из 3", title = "Это вы?",
                onBack = null
            ) {
                ChartCard(chart)
                Text(
                    "Подписка оформляется на карту «${chart.name}»", fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 18.dp)
                )
                Text(
                    "Для этой карты откроется вся расшифровка, «Влияние погоды», лунные циклы, календари и уведомления.\n\nСменить карту в оформленной подписке нельзя. Отключить продление можно в любой момент в «Моих покупках»: подписка доработает до конца оплаченного срока, а следующую можно будет оформить на другую карту.",
                    fontSize = 14.sp, lineHeight = 20.sp, color = Palette.text,
                    modifier = Modifier.padding(top = 8.dp)
                )
                Row(
                    Modifier.fillMaxWidth().padding(top = 24.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.Top
                ) {
                    // Confirming goes straight to the close-person step; the chart itself stays in
                    // me.
                    BottomAction("Да, это я") { step = SubStep.CLOSE }
                }
                // Вторичная ссылка под кнопкой — выбор другой карты.
                Row(
                    Modifier.fillMaxWidth().padding(top = 6.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) { Link("Нет, другая карта") { step = SubStep.PICK_ME } }
            }
        }

        SubStep.PICK_ME -> Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                // «Назад» — только если карта уже выбрана.
                if (me != null) BackLink { step = SubStep.ME }
                // Picking a chart stores it and returns to the confirmation page, so the card is
                // always shown before the flow goes on.
                FolderPages(charts, folders, "",
                    emptyText = "Карт пока нет — добавьте свою", title = "Какая из карт — ваша?") { list, empty ->
                    PickRows(
                        list, empty,
                        isSelected = { c -> c.id == me?.id },
                        onPicked = { picked -> me = picked; step = SubStep.ME }
                    )
                }
            }
            BottomActions(Modifier.align(Alignment.BottomCenter)) {
                // Adding a chart is handed to the caller through onNew; the new chart is not
                // selected here.
                BottomAction("Добавить карту", Icons.Default.Add, onClick = onNew)
            }
        }

        SubStep.CLOSE -> Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                BackLink { step = SubStep.ME }
                Column(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 4.dp)) {
                    Text("Шаг 2 из 3", fontSize = 12.sp, color = Palette.textMuted)
                    Text("Близкий человек", fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        "Ваша пара с ним откроется целиком: все вкладки отношений, транзиты пары и уведомления о них, а во «Влиянии окружения» — он. Его личная расшифровка сюда не входит. Выбрать можно и позже — в «Настройках».",
                        fontSize = 13.sp, lineHeight = 18.sp, color = Palette.text,
                        modifier = Modifier.padding(top = 6.dp)
                    )
                }
                // The chart already chosen as the user's own is left out by id, so it cannot also
                // be picked as the close person.
                val others = charts.filter { c -> c.id != me?.id }
                FolderPages(others, folders, "",
                    emptyText = "Других карт пока нет — добавьте карту близкого человека") { list, empty ->
                    PickRows(
                        list, empty,
                        isSelected = { c -> c.id == close?.id },
                        onPicked = { c -> asking = c }
                    )
                }
            }
            BottomActions(Modifier.align(Alignment.BottomCenter)) {
                // Skipping clears any earlier choice, so coming back from payment and skipping
                // does not keep an old close person.
                BottomAction("Пока никого") { close = null; step = SubStep.PAY }
            }
            // The dialog is shown as long as asking is non-null; dismissing only clears it and
            // stays on this step.
            asking?.let { c ->
                CloseConfirm(
                    c,
                    onConfirm = {
                        close = c
                        asking = null
                        step = SubStep.PAY
                    },
                    onDismiss = { asking = null }
                )
            }
        }

        SubStep.PAY -> me?.let { chart ->
            StepPage(
                kicker = "Шаг 3 из 3", title = "Срок и оплата",
                onBack = { step = SubStep.CLOSE }
            ) {
                Text("Подписка на карту «${chart.name}»", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    if (close == null) "Близкий человек — пока не выбран" else "Близкий человек — «${close!!.name}»",
                    fontSize = 13.sp, color = Palette.textMuted, modifier = Modifier.padding(top = 2.dp)
                )
                // finish is remembered with scope as its key and reads done and close through
                // their state delegates, so it sees the close person current at call time, not at
                // creation. Card payment and promo code both use it.
                val finish: (Purchase) -> Unit = remember(scope) {
                    { p: Purchase ->
                        done = p
                        // The local copy fixes the value for the coroutine and allows the null
                        // check, which a delegated var cannot smart-cast.
                        val pickedClose = close
                        if (pickedClose == null) {
                            step = SubStep.DONE
                        } else {
                            // Близкого выбрали на шаге 2 — закрепляем его после оплаты.
                            scope.launch {
                                // Any exception from the IO call becomes closeError's message
                                // instead of ending the flow; step moves to DONE only after the
                                // call ends, so the done page already knows the outcome.
                                closeError = runCatching { withContext(Dispatchers.IO) { Purchases.chooseClose(pickedClose) } }.exceptionOrNull()?.message
                                step = SubStep.DONE
                            }
                        }
                    }
                }
                // PayBlock forwards finish to its waiting view as that view's onPaid.
                PayBlock(chart = chart, onLogin = onLogin, onPaid = finish)
                // Промокод на эту же подписку.
                PromoBlock(enter = { code -> Purchases.redeem(code, "subscription", chart) }, finish)
            }
        }

        SubStep.DONE -> StepPage(
            kicker = null, title = "Готово", onBack = null
        ) {
            // p is null only if DONE was reached without a purchase, and then the end date is left
            // out; otherwise until is converted to the device's zone and printed with
            // Formats.date.
            val p = done
            Text(
                "Подписка на карту «${me?.name}»" +
                    (p?.until?.let { u -> " действует до " + u.atZone(ZoneId.systemDefault()).format(Formats.date) } ?: "") + ".",
                fontSize = 15.sp, lineHeight = 21.sp
            )
            // Shown only when a close person was chosen; closeError selects between the success
            // text and a hint to choose later in settings.
            close?.let { c ->
                val err = closeError
                Text(
                    if (err == null)
                        "Близкий человек — «${c.name}»: ваша пара открыта."
                    else
                        "Близкого человека выбрать не получилось ($err). Выберите его в «Настройках».",
                    fontSize = 14.sp, lineHeight = 20.sp,
                    color = if (err == null) Palette.text else Palette.design,
                    modifier = Modifier.padding(top = 8.dp)
                )
            }
            Row(
                Modifier.fillMaxWidth().padding(top = 24.dp),
                horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top
            ) { BottomAction("Готово", onClick = onDone) }
        }
    }
}

// ---------------------------------------------------------------------------
// Общая страничка шага: kicker + большой заголовок + контент
// ---------------------------------------------------------------------------

@Composable
fun StepPage(
    kicker: String?,
    title: String,
    onBack: (() -> Unit)?,
    content: @Composable () -> Unit,
) {
    // The whole page scrolls, so long step content and the pay block stay reachable on small
    // screens.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
    ) {
        if (onBack != null) BackLink(onBack)
        // Without a back link the top gets 16 dp; with one, the back link's own 10 dp vertical
        // padding takes that place.
        Column(Modifier.padding(start = 16.dp, top = if (onBack != null) 0.dp else 16.dp, end = 16.dp, bottom = 32.dp)) {
            if (kicker != null) Text(kicker, color = Palette.textMuted, fontSize = 12.sp)
            Text(title, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 14.dp))
            content()
        }
    }
}

@Composable
private fun BackLink(onClick: () -> Unit) {
    // Clickable comes before padding, so the padded area is part of the touch target.
    Text(
        "‹ Назад",
        color = Palette.textMuted,
        fontSize = 13.sp,
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
    )
}

@Composable
private fun Link(label: String, onClick: () -> Unit) {
    Text(
        label,
        fontSize = 14.sp,
        textDecoration = TextDecoration.Underline,
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
    )
}

@Composable
fun ChartCard(chart: SavedChart) {
    // Border and clip share one 14 dp rounded shape, and padding comes last so the content sits
    // inside the border.
    Row(
        Modifier
            .fillMaxWidth()
            .border(1.dp, Palette.outline, RoundedCornerShape(14.dp))
            .clip(RoundedCornerShape(14.dp))
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        ChartIcon(chart)
        Column(Modifier.weight(1f)) {
            Text(chart.name, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // The summary line appears only when the chart has a summary with text.
            chart.summary?.text?.let {
                Text(it, fontSize = 13.sp, color = Palette.textMuted)
            }
            // Birth date and time are joined into one LocalDateTime for formatting, followed by
            // the city label.
            Text(
                "${LocalDateTime.of(chart.date, chart.time).format(Formats.dateTime)} · ${chart.city.label}",
                fontSize = 13.sp, color = Palette.text,
                modifier = Modifier.padding(top = 2.dp)
            )
        }
    }
}

/** Выбор пакета и оплата: пакет, условия, автопродление — единым блоком. */
@Composable
fun PayBlock(chart: SavedChart, onLogin: () -> Unit, onPaid: (Purchase) -> Unit) {
    // yearly picks the plan, autoRenew is the consent flag, busy marks a start request in flight,
    // and error holds the last start or payment failure.
    var yearly by remember { mutableStateOf(false) }
    var autoRenew by remember { mutableStateOf(false) } // явное «да» — без автосписания
    // Начатая оплата: пока она есть, вместо блока показывается ожидание.
    var pay by remember { mutableStateOf<PayStart?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val uriHandler = LocalUriHandler.current
    val scope = rememberCoroutineScope()

    // amount is display text for the button and the renewal line; the plan name sent to the
    // service is chosen separately from yearly.
    val amount = if (yearly) "2 508" else "299"
    // Базовая дата — конец текущей подписки для этой карты, если она ещё идёт, иначе сегодня.
    val acc = Purchases.live?.takeIf { it.fits(chart) }
    val from = acc?.until?.atZone(ZoneId.systemDefault())?.toLocalDate()
        ?: LocalDate.now()
    // Example: a live subscription ending on 10 March gives 10 April for a month and 10 March of
    // the next year for a year; starting from 31 January, a month ends on 28 or 29 February
    // because plusMonths clamps to the month's last day.
    val until = from.plusMonths(if (yearly) 12 else 1)

    // While a payment is started, the block returns early and shows only the waiting view. A
    // failure puts its message into error and clears pay; going back clears pay and keeps error.
    pay?.let { started ->
        PayWait(
            inv = started,
            onPaid = onPaid,
            onFailed = { msg ->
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
        // Each box sets yearly directly, and highlighted mirrors it, so exactly one box is marked.
        PlanBox(
            title = "Месяц",
            price = "299 ₽",
            caption = "в месяц",
            highlighted = !yearly,
            modifier = Modifier.weight(1f),
        ) { yearly = false }
        PlanBox(
            title = "Год",
            price = "2 508 ₽",
            caption = "209 ₽ в месяц",
            highlighted = yearly,
            modifier = Modifier.weight(1f),
        ) { yearly = true }
    }

    // With a live subscription for this chart the text says it extends it; otherwise it starts a
    // new one.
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
    // Keyed on noEmail, so consent is cleared when the flag turns true and the checkbox is hidden;
    // it is not switched back on when an email appears.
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
    // The fine print follows autoRenew and yearly: the reminder comes 3 days ahead for the year
    // plan and 1 day ahead for the month plan.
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
        // Returning here hides the pay button and the error text for signed-out users, who see
        // only the login action and the offer link.
        return
    }

    Row(Modifier.fillMaxWidth().padding(top = 16.dp), horizontalArrangement = Arrangement.Center) {
        // The label shows an ellipsis while busy; a tap clears the previous error before the new
        // request.
        BottomAction(if (busy) "…" else "Оплатить $amount ₽") {
            busy = true; error = null
            scope.launch {
                // runCatching inside the IO block turns any exception from Purchases.pay into a
                // failed Result, so the coroutine itself does not fail.
                val r = withContext(Dispatchers.IO) { runCatching { Purchases.pay(if (yearly) "year" else "month", autoRenew, chart) } }
                busy = false
                // A failed start shows the service's error or the fallback text.
                val started = r.getOrNull()
                if (started != null) {
                    // Setting pay makes the next composition show PayWait. Opening the page is
                    // best effort, and the user can reopen it from the waiting view.
                    pay = started
                    runCatching { uriHandler.openUri(started.url) }
                } else error = r.exceptionOrNull()?.message ?: "платёжный сервис недоступен"
            }
        }
    }
    // error shows both start failures and messages passed back by the waiting view through
    // onFailed.
    error?.let { Text(it, Modifier.fillMaxWidth().padding(top = 8.dp), color = Palette.design, fontSize = 12.sp, lineHeight = 16.sp) }
    OfferLink()
}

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

    // Keyed on the payment id, so a new payment restarts polling; the loop is cancelled when the
    // view leaves composition, for example after going back.
    LaunchedEffect(inv.id) {
        // 15 minutes is 900,000 ms; with a 3 second wait before each check, that allows about 300
        // checks at most.
        val deadline = System.currentTimeMillis() + 15 * 60_000L
        while (System.currentTimeMillis() < deadline) {
            delay(3000)
            // A failed check yields null and is skipped, so an error just waits for the next
            // round.
            val status = withContext(Dispatchers.IO) { inv.checkPayment() }.getOrNull()
            // answered receives the status, both callbacks and pollNote; a true result ends the
            // polling.
            if (status != null && answered(onPaid, onFailed, pollNote, status)) return@LaunchedEffect
        }
        // Reached only when the deadline passes with no status that answered accepted; the manual
        // check stays available.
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
        // The manual check runs in this composable's own scope, so it still works after the
        // polling loop has ended, and it shares pollNote with that loop.
        BottomAction("Проверить ещё раз", onClick = {
            scope.launch { PayWaitCheck(inv, onPaid, onFailed, pollNote)(this) }
        })
    }
    Row(
        Modifier.fillMaxWidth().padding(top = 4.dp),
        horizontalArrangement = Arrangement.Center,
    ) {
        // Opening the page again is best effort; a failure is ignored.
        Link("Открыть страницу оплаты снова", onClick = {
            runCatching { handler.openUri(inv.url) }
        })
    }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
    ) {
        // Going back clears the started payment in PayBlock, which removes this view and cancels
        // its polling.
        Link("Назад к тарифам", onClick = onBack)
    }
}

@Composable
private fun PlanBox(
    title: String,
    price: String,
    caption: String,
    highlighted: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // One shape is used for border, clip and fill, so the highlight follows the same corners.
    val shape = RoundedCornerShape(14.dp)
    // Clip comes before background so the fill is rounded, and clickable comes before padding so
    // the whole box is tappable; highlighted boxes get a 2 dp border in the text colour and a
    // different fill.
    Column(
        modifier =
            modifier
                .border(
                    if (highlighted) 2.dp else 1.dp,
                    if (highlighted) Palette.text else Palette.outline,
                    shape,
                )
                .clip(shape)
                .background(if (highlighted) Palette.centerEmpty else Palette.background)
                .clickable(onClick = onClick)
                .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, color = Palette.textMuted, fontSize = 13.sp)
        Text(price, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(caption, color = Palette.textMuted, fontSize = 12.sp)
    }
}

/**
 * Блок промокода под подпиской: строка ввода получает [enter],
 * а [onPaid] — полученную покупку.
 */
@Composable
private fun PromoBlock(
    enter: (String) -> Purchase,
    onPaid: (Purchase) -> Unit,
) {
    // Промо доступно только при активной сессии.
    if (Account.session == null) return

    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // PromoLine gets enter to turn a code into a purchase and onPaid to finish with it; here
        // enter redeems the code as a subscription for the current chart.
        PromoLine(enter, onPaid)
    }
}

/**
 * These small accessors let the non-composable payment path below read and write Compose state
 * objects that are passed in by reference.
 */
private fun readCheckedState(state: MutableState<Boolean>): Boolean = state.value

private fun writeCheckedState(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun readAgreedState(state: MutableState<Boolean>): Boolean = state.value

private fun writeAgreedState(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun readPayStart(state: MutableState<PayStart?>): PayStart? = state.value

private fun readBusyState(state: MutableState<Boolean>): Boolean = state.value

private fun writeBusyState(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun readPayText(state: MutableState<String>): String = state.value

// Ignores taps while a payment start is already in progress.
internal fun onPayClick(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    text: MutableState<String>,
    chart: SavedChart,
    agreed: MutableState<Boolean>,
    payStart: MutableState<PayStart?>,
    checked: MutableState<Boolean>,
    uriHandler: UriHandler,
) {
    // A second tap while busy is dropped, so only one start request runs at a time.
    if (readBusyState(busy)) return
    writeBusyState(busy, true)
    // Clears the previous message before the new request.
    setPayBlockText(text, null)
    // busy is reset inside the coroutine when the request ends, whether it succeeded or failed.
    scope.launch(block = payBlockCoroutine(chart, agreed, payStart, busy, checked, uriHandler, text))
}

/**
 * The state holds a non-null String, so null is stored as empty text.
 */
private fun setPayBlockText(state: MutableState<String>, text: String?) { state.value = text ?: "" }

// Starts the payment off the main thread and opens its page; a failure becomes the block's text.
private fun payBlockCoroutine(
    chart: SavedChart, agreed: MutableState<Boolean>, payStart: MutableState<PayStart?>,
    busy: MutableState<Boolean>, checked: MutableState<Boolean>, uriHandler: UriHandler, text: MutableState<String>,
): suspend CoroutineScope.() -> Unit = {
    val r = withContext(Dispatchers.IO) { runCatching { Purchases.pay(if (readCheckedState(checked)) "year" else "month", readAgreedState(agreed), chart) } }
    writeBusyState(busy, false)
    r.onSuccess { payStart.value = it; runCatching { uriHandler.openUri(it.url) } }
        .onFailure { setPayBlockText(text, it.message ?: "платёжный сервис недоступен") }
}

@Composable
fun ConsentBox(checked: Boolean, onChange: (Boolean) -> Unit) {
    val toggleModifier = Modifier.fillMaxWidth().padding(top = 4.dp)
    // A tap anywhere on the row flips the current value; keying remember on checked and onChange
    // keeps the lambda in step with both.
    val onToggle = remember(checked, onChange) { { onChange(!checked) } }
    Row(
        modifier = toggleModifier.clickable(onClick = onToggle),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The checkbox itself reports the new value directly, so both paths end in the same
        // onChange.
        Checkbox(checked = checked, onCheckedChange = onChange, colors = checkboxColors())
        val label = buildAnnotatedString {
            append("Даю согласие на автоматические списания согласно ")
            // The link span is pushed before the link words and popped in finally, so only those
            // words are clickable and the annotation stack stays balanced.
            val linkScope = pushLink(LinkAnnotation.Url(url = "https://app-legal.example/legal/oferta.html", styles = TextLinkStyles(SpanStyle(textDecoration = TextDecoration.Underline))))
            try { append("условиям оферты") } finally { pop(linkScope) }
        }
        Text(text = label, color = Palette.text, fontSize = 14.sp, lineHeight = 19.sp)
    }
}

@Composable
private fun OfferLink() {
    val uriHandler = LocalUriHandler.current
    val linkModifier = Modifier.fillMaxWidth().padding(top = 10.dp)
    // The trailing Unit makes the remembered lambda a () -> Unit, as clickable needs; without it,
    // the type would be inferred from runCatching's result.
    val onOpenClick = remember(uriHandler) {
        {
            // runCatching keeps a failed openUri, such as when no app can handle the link, from
            // crashing the screen.
            runCatching { uriHandler.openUri("https://app-legal.example/legal/oferta.html") }
            Unit
        }
    }
    Text(
        "Оплачивая, вы принимаете условия оферты", color = Palette.textMuted, fontSize = 12.sp,
        textDecoration = TextDecoration.Underline,
        modifier = linkModifier.clickable(onClick = onOpenClick).padding(vertical = 4.dp),
    )
}
