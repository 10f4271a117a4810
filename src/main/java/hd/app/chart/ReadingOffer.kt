/*
 * Builds the Compose cards that sell chart readings. ReadingOffer shows a subscription pitch to
 * non-subscribers and a PDF contents listing to subscribers, and OfferCard draws the cards inside
 * both. Purchase and subscribe actions are read from composition locals rather than called
 * directly, so whoever provides LocalSubscribe and LocalBuyPdf decides what a tap does; their
 * defaults do nothing. OfferCard shows a local "payment coming" notice when it has no click
 * handler. PromoLine is a separate expander that sends a code to a redeem function supplied by the
 * caller, off the main thread, and reports errors inline.
 */
package hd.app.chart

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import hd.app.data.Account
import hd.app.data.Features
import hd.app.data.Purchase
import hd.app.data.Purchases
import hd.app.data.SavedChart
import hd.app.theme.Palette
import hd.engine.Chart

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shown as "499 ₽" on the PDF buy button in PdfContents.
 */
const val PDF_PRICE = 499
const val READING_TAB = "Расшифровка карты"
/**
 * Shown as "299 ₽ в месяц" on the SubscribeCard button.
 */
const val SUBSCRIPTION_PRICE = 299

/**
 * The default lambdas do nothing, so without a provider the subscribe and buy buttons ignore taps;
 * because they still pass an onClick, OfferCard's coming-soon notice doesn't appear either. Being
 * static locals, changing the provided lambda recomposes everything under the provider.
 */
val LocalSubscribe: ProvidableCompositionLocal<(SavedChart?) -> Unit> = staticCompositionLocalOf { {} }
val LocalBuyPdf: ProvidableCompositionLocal<(SavedChart) -> Unit> = staticCompositionLocalOf { {} }
/**
 * Takes two saved charts; the default lambda ignores both.
 */
val LocalBuyPairPdf: ProvidableCompositionLocal<(SavedChart, SavedChart) -> Unit> =
    staticCompositionLocalOf { { _, _ -> } }

/**
 * Shows the subscription pitch to non-subscribers and what the PDF reading
 * contains to subscribers.
 */
@Composable
fun ReadingOffer(
    chart: Chart,
    name: String,
    saved: SavedChart? = null,
) {
    // The chart goes only to the pitch; the subscriber branch needs only the display name and the
    // saved entry.
    if (!Purchases.subscribed) {
        SubscriptionPitch(chart, saved)
    } else {
        PdfContents(name, saved)
    }
}

/** What the file contains. */
@Composable
private fun PdfContents(name: String, saved: SavedChart?) {
    Column(modifier = Modifier.fillMaxWidth().padding(top = 4.dp)) {
        Text(
            text = "Расшифровка карты «$name» в PDF",
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 24.sp,
        )
        Text(
            text = "Файл в среднем около 150 страниц — всё о человеке, что открывается в «Моих картах». Пока действует ваша подписка, расшифровку этого человека можно читать и в приложении.",
            modifier = Modifier.padding(top = 6.dp),
            color = Palette.textMuted,
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
        Section("Стратегия и авторитет", "Тип, стратегия и внутренний авторитет.")
        Section("Дорога жизни", "Узлы: сцена, взгляд и как меняется дорога.")
        Section("Каналы и определённость", "Каждый канал карты и как связаны её части.")
        Section("Ворота личности и дизайна", "Каждые ворота в каждой планете.")
        Section("Центры", "Определённые и открытые центры карты.")
        Section("Профиль", "Линии профиля и роль.")
        Section("Переменные", "Четыре стрелки и что они значат вместе.")
        Section("Уроки воплощения", "Чему учит это воплощение.")
        Text(
            text = "Не входят: жизненные циклы, карта сна, транзиты, «Деньги», «Близость» и режимы карты.",
            modifier = Modifier.padding(top = 14.dp),
            color = Palette.textMuted,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
        // The buy card needs both the feature flag and a saved entry, because the purchase is made
        // for a SavedChart. Otherwise a card with no action is shown: for example, name "Анна"
        // gives the title "Расшифровка карты «Анна»".
        if (Features.pdf && saved != null) {
            val buy = LocalBuyPdf.current
            val product = "Расшифровка карты «$name»"
            // Keyed on buy and saved, so OfferCard gets the same lambda until either changes;
            // saved is smart-cast to non-null inside this branch.
            val onBuy = remember(buy, saved) { { buy(saved) } }
            OfferCard(
                title = product,
                subtitle = "Ссылка на файл — в «Моих покупках» и на почте, файл хранится 14 дней.",
                action = "Купить расшифровку",
                price = "$PDF_PRICE ₽",
                note = "Данные рождения вы проверите перед покупкой.",
                onClick = onBuy,
            )
        } else {
            PdfLater("карты «$name»")
        }
    }
}

/**
 * Emits a divider and two texts with no container of its own, so they stack inside whatever Column
 * calls it, as PdfContents does.
 */
@Composable
fun Section(title: String, text: String) {
    HorizontalDivider(
        modifier = Modifier.padding(top = 14.dp),
        color = Palette.outline,
    )
    Text(text = title, modifier = Modifier.padding(top = 12.dp), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    Text(text = text, modifier = Modifier.padding(top = 4.dp), color = Palette.text, fontSize = 14.sp, lineHeight = 20.sp)
}

@Composable
fun SubscribeCard(
    saved: SavedChart?,
    text: String = "Всё о вас — постоянное и живое: транзиты, Луна, лунные циклы, календари, уведомления. И ваш близкий человек: ваша пара целиком и её транзиты.",
) {
    // The subscribe action comes from [LocalSubscribe]; a null [saved] is passed on as is.
    val subscribe = LocalSubscribe.current
    val onSubscribe = remember(subscribe, saved) { { subscribe(saved) } }
    OfferCard(
        title = "Подписка",
        subtitle = text,
        action = "Оформить подписку",
        price = "$SUBSCRIPTION_PRICE ₽ в месяц",
        note = "Оформляется на вашу карту — при оформлении спросим, ваша ли это карта. Промокод вводится там же.",
        onClick = onSubscribe,
    )
}

/** Card for a reading file that can't be bought yet; it has no action. */
@Composable
fun PdfLater(whose: String) {
    // With action null no button is drawn, so no price appears and the note can never be swapped
    // for the coming-soon text.
    OfferCard(
        title = "Расшифровка $whose",
        subtitle = "Расшифровки других людей, пар и их циклов — файлом PDF, только для подписчиков. Появятся в ближайших обновлениях.",
        action = null,
        price = null,
        note = "Подписка открывает всё о вас и вашего близкого человека — в контексте вас: пару и её транзиты.",
    )
}

/**
 * Draws a rounded, centred card. The price is rendered only inside the button, so a price passed
 * without an action is never shown.
 */
@Composable
fun OfferCard(
    title: String,
    subtitle: String,
    action: String?,
    price: String?,
    note: String,
    /**
     * Overrides the action's default "coming soon" handling.
     */
    onClick: (() -> Unit)? = null,
) {
    // Without [onClick], tapping the action replaces the note with a notice
    // that in-app payment is coming.
    var soon by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 22.dp)
            .background(Palette.centerEmpty, RoundedCornerShape(14.dp))
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, fontSize = 16.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Text(
            subtitle,
            modifier = Modifier.padding(top = 4.dp),
            color = Palette.textMuted,
            fontSize = 13.sp,
            lineHeight = 18.sp,
            textAlign = TextAlign.Center,
        )

        if (action != null) {
            Spacer(Modifier.height(14.dp))
            // invoke() returns Unit, which is non-null, so the run block executes only when
            // onClick is null. Once set, soon stays true for as long as this card remains in the
            // composition.
            Button(
                onClick = { onClick?.invoke() ?: run { soon = true } },
                shape = RoundedCornerShape(50),
                colors = ButtonDefaults.buttonColors(containerColor = Palette.text, contentColor = Palette.background),
                contentPadding = PaddingValues(horizontal = 28.dp, vertical = 10.dp),
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(action, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                    if (price != null) {
                        Text(price, fontSize = 13.sp, textAlign = TextAlign.Center)
                    }
                }
            }
        }

        // The coming-soon text replaces the note rather than adding to it, so the card's height
        // stays about the same.
        Text(
            if (soon) "Оплата в приложении появится в ближайшем обновлении." else note,
            modifier = Modifier.padding(top = 10.dp),
            color = Palette.textMuted,
            fontSize = 12.sp,
            lineHeight = 16.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * The "there is a promo code" expander under the reading offers.
 *
 * It starts collapsed. Once opened, the code is passed to [redeem] on a
 * background thread; [onDone] runs only on success, with the resulting
 * purchase.
 */
@Composable
fun PromoLine(
    redeem: (String) -> hd.app.data.Purchase,
    onDone: (hd.app.data.Purchase) -> Unit = {},
) {
    // All state is declared above the early return, so it exists in both the collapsed and the
    // open layouts. Nothing here closes the line again once it has been opened.
    val scope = rememberCoroutineScope()
    var open by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    if (!open) {
        Text(
            text = "Есть промокод",
            modifier =
                Modifier
                    .padding(top = 12.dp)
                    .clickable { open = true }
                    .padding(vertical = 4.dp),
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            textDecoration = TextDecoration.Underline,
        )
        // While collapsed, returning here skips the field row and the error text entirely.
        return
    }

    fun apply() {
        // Blank input and a request already in flight are ignored silently. The busy flag blocks
        // double submission from both the button and the keyboard's Done action.
        if (code.isBlank() || busy) return
        // Without a session the code isn't sent; the user is asked to sign in.
        if (Account.session == null) {
            error = "Сначала войдите: меню, пункт «Войти»."
            return
        }
        busy = true
        error = null
        scope.launch {
            // runCatching turns an exception thrown by redeem into a failed Result, so it reaches
            // the error text instead of escaping the coroutine. After withContext returns, the
            // following lines run back in the composition's scope.
            val redeemed = withContext(Dispatchers.IO) { runCatching { redeem(code) } }
            // On success exceptionOrNull is null, which clears the error. A failure with no
            // message gets the generic "try again" text.
            error = redeemed.exceptionOrNull()?.let { it.message ?: "Не получилось, попробуйте ещё раз" }
            busy = false
            // busy is reset before onDone runs, so the button label is restored even if onDone
            // hides this line; the entered code stays in the field.
            redeemed.getOrNull()?.let(onDone)
        }
    }

    Row(modifier = Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = code,
            onValueChange = { code = it.uppercase() },
            modifier = Modifier.weight(1f),
            placeholder = { Text("Промокод") },
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { apply() }),
            singleLine = true,
        )
        Spacer(Modifier.width(8.dp))
        // An ellipsis replaces the label while a request runs. The button stays enabled, and the
        // busy check in apply ignores further taps.
        TextButton(onClick = { apply() }) {
            Text(
                if (busy) "…" else "Применить",
                color = Palette.text,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
    // The message stays until the next apply call that gets past the blank and busy checks, which
    // either clears it or replaces it.
    error?.let {
        Text(
            it,
            modifier = Modifier.padding(top = 6.dp),
            color = Palette.design,
            fontSize = 12.sp,
            lineHeight = 16.sp,
            textAlign = TextAlign.Center,
        )
    }
}
