/*
 * Renders the offer screen for a pair's relationship reading. Non-subscribers see only the
 * subscription pitch. Subscribers see a heading, a list of sections and then either a purchase
 * card or a later placeholder, followed by an offer to make the other chart the close person. That
 * close-person offer uses Purchases.live and Purchases.liveClose to decide whether to show and
 * which chart to offer. After confirmation it calls Purchases.chooseClose on the IO dispatcher and
 * shows any error under the card.
 */
package hd.app.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import hd.app.data.ChartView
import hd.app.data.Features
import hd.app.data.Purchases
import hd.app.data.SavedChart
import hd.app.theme.Palette

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Предложение PDF-расшифровки пары. Без подписки показывается только предложение подписки.

const val PAIR_READING_TAB = "Расшифровка отношений"

@Composable
fun PairOffer(first: ChartView, second: ChartView, firstName: String, secondName: String, pair: Pair<SavedChart, SavedChart>? = null) {
    // Returning early skips everything below, including CloseOffer, so without a subscription no
    // close-person offer appears either.
    if (!Purchases.subscribed) {
        SubscriptionPitch(null, null)
        return
    }
    val title = "$firstName и $secondName"
    Column(Modifier.fillMaxWidth().padding(top = 4.dp), Arrangement.Top, Alignment.Start) {

        Text("Расшифровка отношений «$title» в PDF", fontSize = 18.sp, fontWeight = FontWeight.Bold, lineHeight = 24.sp)
        Text(
            "Файл около 60–70 страниц — всё о вас двоих, что открывается во вкладках " +
                "отношений. Пока действует ваша подписка, эту пару можно читать и в приложении.",
            color = Palette.textMuted, fontSize = 14.sp, lineHeight = 20.sp, modifier = Modifier.padding(top = 6.dp)
        )

        Section("Коротко о вашей паре", "Похожи вы или разные, что вас держит, горячие точки и что принять.")
        Section("Тип и авторитет", "Как ваши типы работают вместе и как вы решаете вдвоём.")
        Section("Каналы", "Как вы соединены, каждое соединение между вами и контуры пары.")
        Section("Центры", "Формула отношений, голос пары и каждый центр: где один влияет на другого.")
        Section("Профиль", "Как ваши профили звучат вместе.")
        Section("Узлы", "Взгляд и среда двоих: где ваши дороги встречаются.")
        Section("Фиксации", "Что включает в каждом из вас партнёр.")
        Section("Переменные", "Где ваши потребности совпадают, а где разные.")

        Text(
            "Не входят транзиты пары — они идут только с близким человеком.",
            color = Palette.textMuted, fontSize = 13.sp, lineHeight = 18.sp, modifier = Modifier.padding(top = 14.dp)
        )

        // The purchase card needs both the feature flag and the saved pair, because the buy action
        // takes the two SavedChart values; without the pair, PdfLater is shown even when the flag
        // is on.
        if (Features.pdf && pair != null) {
            // The buy action is read from a composition local, so the surrounding tree decides
            // what buying does.
            val buyPairPdf = LocalBuyPairPdf.current
            OfferCard(
                "Расшифровка отношений «$title»",
                "Ссылка на файл — в «Моих покупках» и на почте, файл хранится 14 дней.",
                "Купить расшифровку", "499 ₽", "Данные рождения обоих вы проверите перед покупкой.",
                onClick = { buyPairPdf(pair.first, pair.second) }
            )
        } else {
            PdfLater(whose = "пары «$title»")
        }

        // Закрывашка — в самом конце, после кнопки.
        CloseOffer(pair)
    }
}

@Composable
private fun CloseOffer(pair: Pair<SavedChart, SavedChart>?) {
    val live = Purchases.live
    if (pair == null) return
    // Вторая карта пары — та, к которой живая покупка не относится.
    val other = when {
        live?.fits(pair.first) == true -> pair.second
        live?.fits(pair.second) == true -> pair.first
        else -> null
    } ?: return
    val current = Purchases.liveClose
    // An existing close choice that cannot be changed hides the offer; a changeable one keeps it,
    // with the warning note below.
    if (current != null && !current.changeable) return

    val scope = rememberCoroutineScope()
    // confirm controls the dialog and denied holds the last error text; both are remembered across
    // recompositions.
    var confirm by remember { mutableStateOf(false) }
    var denied by remember { mutableStateOf<String?>(null) }

    val desc = "Выберите «${other.name}» близким человеком — и эта пара откроется в приложении целиком, " +
        "с транзитами пары. Это входит в подписку."
    val note = if (current != null) "Сейчас близкий человек — другой: пара с ним закроется."
    else "Сменить близкого можно будет через 30 дней."
    OfferCard(
        title = "Или — близкий человек",
        subtitle = desc,
        action = "Выбрать близким человеком",
        price = null, note = note,
        onClick = { confirm = true }
    )

    denied?.let { Text(it, color = Palette.design, fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 16.sp, modifier = Modifier.padding(top = 8.dp)) }

    if (confirm) {
        // The dialog is closed before the request starts, so it does not wait for the network or
        // disk work.
        CloseConfirm(other, {
            confirm = false
            scope.launch {
                val err = withContext(Dispatchers.IO) {
                    // runCatching turns any exception from chooseClose into a value, so a failure
                    // shows as text instead of crashing the coroutine.
                    runCatching { Purchases.chooseClose(other) }.exceptionOrNull()
                }
                // Success sets denied to null, which clears an earlier error; an exception without
                // a message gets the generic retry text.
                denied = err?.let { it.message ?: "Не получилось, попробуйте ещё раз" }
            }
        }, { confirm = false })
    }
}
