/*
 * A three-step purchase flow for a PDF reading of one chart or a pair, driven by the step state.
 * CHECK shows the charts and needs a confirmation tick before Purchases.startPdf runs off the main
 * thread. PAY lets a promo code settle the order that call returned, and DONE shows the resulting
 * purchase with a download action. State moves forward between steps: the PdfJob from CHECK
 * supplies the order id used in PAY, and the Purchase from PAY supplies the file path and expiry
 * shown in DONE. A null second chart selects the single-chart wording throughout.
 */
package hd.app.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import hd.app.chart.PromoLine
import hd.app.data.Account
import hd.app.data.PdfJob
import hd.app.data.Purchase
import hd.app.data.Purchases
import hd.app.data.SavedChart
import hd.app.data.Server
import hd.app.theme.Palette

import java.time.ZoneId

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Покупка PDF-расшифровки одной карты или пары: проверка данных, оплата (пока промокодом), ссылка на готовый файл.
@Composable
fun BuyPdfScreen(chart: SavedChart, second: SavedChart? = null, onLogin: () -> Unit, onDone: () -> Unit) {
    // The step and the values below are held with remember, not saved state, so they last only
    // while this screen stays in composition; re-entering it starts again at CHECK with no job or
    // purchase.
    val step = remember { mutableStateOf(PdfStep.CHECK) }
    val confirmed = remember { mutableStateOf(false) }
    // While startPdf is in flight, working blocks a second request and turns the button label into
    // an ellipsis.
    val working = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // The job is set only after startPdf succeeds; its id is the order that the promo code pays
    // for in PAY.
    val job = remember { mutableStateOf<PdfJob?>(null) }
    // PromoLine's onDone fills the purchase, and DONE reads its file and fileUntil.
    val purchase = remember { mutableStateOf<Purchase?>(null) }
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current

    // The title is reused in the PAY price line and in the DONE sentence, so its wording has to
    // read well in both places.
    val title = if (second == null) "Расшифровка карты «${chart.name}»"
    else "Расшифровка отношений «${chart.name} и ${second.name}»"

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)
    ) {
        when (step.value) {
            PdfStep.CHECK -> {
                Text("Расшифровка в PDF", fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    if (second == null)
                        "Около 150 страниц обо всём, что открывается в «Моих картах»: стратегия и авторитет, дорога жизни, каналы, ворота в планетах, центры, профиль, переменные, уроки воплощения. Жизненные циклы и карта сна не входят."
                    else
                        "Около 60–70 страниц обо всём, что открывается во вкладках отношений: коротко о паре, тип и авторитет, каналы, центры, профиль, узлы, фиксации, переменные. Транзиты пары не входят.",
                    modifier = Modifier.padding(top = 6.dp, bottom = 16.dp),
                    fontSize = 14.sp, lineHeight = 20.sp,
                )
                // Each chart is shown in full so the user can check its data before confirming,
                // because the order is built from these charts.
                ChartCard(chart)
                if (second != null) Column(Modifier.padding(top = 8.dp)) { ChartCard(second) }

                Text(
                    "Проверьте данные: расшифровка составляется по ним, и после покупки их не изменить.",
                    modifier = Modifier.padding(top = 14.dp),
                    fontSize = 14.sp, fontWeight = FontWeight.Medium, lineHeight = 20.sp,
                )
                // Tapping anywhere on the row toggles the box, so the label text is part of the
                // tap target as well as the checkbox itself.
                Row(
                    Modifier.fillMaxWidth().padding(top = 8.dp)
                        .clickable { confirmed.value = !confirmed.value },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(confirmed.value, { confirmed.value = it }, colors = checkboxColors())
                    Text(
                        if (second == null) "Подтверждаю, что имя, дата, время и место рождения верны"
                        else "Подтверждаю, что имена, даты, время и места рождения обоих верны",
                        color = Palette.text, fontSize = 13.sp, lineHeight = 18.sp,
                    )
                }
                // Errors appear only in CHECK; each new attempt clears them before the request
                // starts.
                error.value?.let {
                    Text(it, modifier = Modifier.padding(top = 6.dp), color = Palette.design, fontSize = 13.sp, lineHeight = 18.sp)
                }
                Row(
                    Modifier.fillMaxWidth().padding(top = 18.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Account.session is read directly. A signed-out user sees only the login
                    // action, and the hint below is hidden for them.
                    if (Account.session == null) {
                        BottomAction(text = "Войти", onClick = onLogin)
                    } else {
                        BottomAction(
                            text = if (working.value) "…" else "Продолжить",
                            onClick = {
                                if (confirmed.value && !working.value) {
                                    working.value = true
                                    error.value = null
                                    scope.launch {
                                        // runCatching wraps the call on the IO dispatcher, so an
                                        // exception comes back as a failed Result on the main side
                                        // instead of ending the launched coroutine.
                                        val result = withContext(Dispatchers.IO) {
                                            runCatching { Purchases.startPdf(chart, second) }
                                        }
                                        // working is reset before the result is examined, so
                                        // success and failure both re-enable the button.
                                        working.value = false
                                        // On success the job is stored before the step changes, so
                                        // PAY already has the order id. On failure the exception
                                        // message is shown, or a fixed no-connection text when the
                                        // message is null.
                                        result.onSuccess { job.value = it; step.value = PdfStep.PAY }
                                            .onFailure { error.value = it.message ?: "Нет связи с сервером — попробуйте ещё раз" }
                                    }
                                }
                            },
                        )
                    }
                }
                if (!confirmed.value && Account.session != null)
                    Text(
                        "Отметьте, что данные верны", Modifier.fillMaxWidth().padding(top = 6.dp),
                        color = Palette.textMuted, fontSize = 12.sp, textAlign = TextAlign.Center,
                    )
            }

            PdfStep.PAY -> {
                Text("Оплата", fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    "$title · 499 ₽",
                    modifier = Modifier.padding(top = 6.dp), fontSize = 15.sp, fontWeight = FontWeight.Medium,
                )
                Text(
                    "Файл хранится 14 дней: ссылка будет в «Моих покупках» и придёт на почту. Пока действует ваша подписка, ${
                        if (second == null) "расшифровку этого человека" else "эту пару"
                    } можно читать и в приложении.",
                    modifier = Modifier.padding(top = 6.dp),
                    color = Palette.textMuted, fontSize = 13.sp, lineHeight = 18.sp,
                )
                // promoOpen is remembered inside the PAY branch, so it starts false each time PAY
                // is entered.
                val promoOpen = remember { mutableStateOf(false) }
                Row(
                    Modifier.fillMaxWidth().padding(top = 18.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top,
                ) {
                    // This button starts no payment; it only reveals the note below it.
                    BottomAction(text = "Оплатить 499 ₽", onClick = { promoOpen.value = true })
                }
                if (promoOpen.value)
                    Text(
                        "Оплата в приложении появится в ближайшем обновлении. Сейчас расшифровку можно получить промокодом.",
                        modifier = Modifier.padding(top = 8.dp),
                        color = Palette.textMuted, fontSize = 12.sp, lineHeight = 16.sp,
                    )
                // промокод оплачивает заказ, созданный по «Продолжить»
                job.value?.id?.let { orderId ->
                    Column(Modifier.fillMaxWidth().padding(top = 14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        // The redeem lambda binds the promo code to this order id. Without an
                        // order id no promo entry is shown. The Purchase passed to onDone is
                        // stored before the step changes, so DONE can read it.
                        PromoLine(
                            redeem = { code -> Purchases.pdfPromo(orderId, code) },
                            onDone = { p -> purchase.value = p; step.value = PdfStep.DONE },
                        )
                    }
                }
            }

            PdfStep.DONE -> {
                Text("Готово", fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                val bought = purchase.value
                // fileUntil is converted to the device time zone and formatted with Formats.date.
                // If the purchase or its date is null, orEmpty drops the clause and the sentence
                // still reads whole.
                val stayLine = bought?.fileUntil?.let {
                    " Файл можно скачать до ${it.atZone(ZoneId.systemDefault()).format(Formats.date)}."
                }.orEmpty()
                Text(
                    "$title готова.$stayLine Ссылка — в «Моих покупках» и на почте.",
                    modifier = Modifier.padding(top = 8.dp), fontSize = 15.sp, lineHeight = 21.sp,
                )
                // The download action appears only when the purchase carries a file path. Any
                // exception from openUri is swallowed, so a failed open leaves the screen as it
                // is.
                bought?.file?.let { url ->
                    Row(
                        Modifier.fillMaxWidth().padding(top = 20.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // путь к файлу относительный — дополняется адресом сервера
                        BottomAction(text = "Скачать PDF", onClick = { runCatching { uriHandler.openUri(Server.url + url) } })
                    }
                }
                Row(
                    Modifier.fillMaxWidth().padding(top = 10.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The screen does no navigation of its own; this link only calls onDone.
                    Text(
                        "Открыть в приложении",
                        modifier = Modifier.clickable(onClick = onDone).padding(8.dp),
                        fontSize = 14.sp, textDecoration = TextDecoration.Underline,
                    )
                }
            }
        }
    }
}
