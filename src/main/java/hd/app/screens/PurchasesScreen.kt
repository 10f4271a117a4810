/*
 * Builds the "my purchases" screen: a sign-in prompt without a session, otherwise a tab pager
 * whose pages list the subscription, bought readings, pairs, cycles and receipts from Purchases.
 * Rows share one layout, PurchaseRow, and a row whose chart is gone from the phone becomes an
 * expandable MissingRow with RestoreField inputs that rebuild a SavedChart from the purchase's
 * stored birth data. Server work (refresh, promo redemption, renewal switching) runs in coroutines
 * on Dispatchers.IO, and the results are written back into Compose state, which redraws the
 * affected text. Purchases.loaded gates every list, so a spinner shows until the first refresh
 * finishes.
 */
package hd.app.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import hd.app.bodygraph.MINI_WIDTH
import hd.app.data.Account
import hd.app.data.Features
import hd.app.data.MyChart
import hd.app.data.Purchase
import hd.app.data.Purchases
import hd.app.data.SavedChart
import hd.app.data.Server
import hd.app.theme.Palette
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Switches renewal of the purchase on the IO dispatcher, stores the returned text as the error
 *  and resets the asking, enabling and agreed flags. */
private fun renewControlSet(
    scope: CoroutineScope, purchase: Purchase, error: MutableState<String>,
    asking: MutableState<Boolean>, enabling: MutableState<Boolean>, agreed: MutableState<Boolean>, on: Boolean
): Job = scope.launch {
    // The returned text is stored as-is. The three flags are cleared only after the call returns,
    // so any prompt driven by them stays open while the request runs.
    error.value = withContext(Dispatchers.IO) { Server.setRenew(purchase, on) }
    asking.value = false
    enabling.value = false
    agreed.value = false
}

/**
 * Pill-shaped text button. The percent form of RoundedCornerShape(50) rounds each corner by half
 * the shorter side.
 */
@Composable
private fun Outlined(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    // The same shape feeds both border and clip, so the ripple from clickable stays inside the
    // drawn outline.
    val shape = RoundedCornerShape(50)
    Text(
        text = label, color = if (enabled) Color.Unspecified else Palette.textMuted,
        fontSize = 13.sp, fontWeight = FontWeight.Medium,
        modifier = Modifier
            .border(1.dp, Palette.outline, shape)
            .clip(shape)
            .clickable(enabled = enabled) { onClick() }
            .padding(horizontal = 16.dp, vertical = 10.dp)
    )
}

/** A purchase row for a saved chart with its PDF link; if the chart was deleted, a MissingRow
 *  that hands the tap to onMissing. */
@Composable
fun PersonRow(purchase: Purchase, chart: SavedChart?, onOpen: (SavedChart) -> Unit, onMissing: (SavedChart) -> Unit) {
    // A null chart means the purchase points at a chart no longer saved on the phone.
    // listOf(false) yields exactly one restore field, with local = false.
    if (chart == null) {
        MissingRow("Карта удалена", purchase, listOf(false), onMissing)
        return
    }
    // The date comes from purchase.created, so the row shows when the reading was bought, not the
    // chart's birth date.
    PurchaseRow({ onOpen(chart) }, { ChartIcon(chart) }, chart.name, chartLine(chart), purchase.created)
    PdfLink(purchase)
}

/**
 * The PDF download link on a purchase row — a live link while the file is on the server,
 * otherwise a note that it was deleted.
 */
@Composable
private fun PdfLink(purchase: Purchase) {
    // Read during composition because CompositionLocals can't be read inside the click lambda.
    val uriHandler = LocalUriHandler.current
    // Copied to a local val so the smart cast to non-null holds in every branch that uses it.
    val file = purchase.file
    // When file is set, the label shows how long it stays available via purchase.fileUntil. When
    // file is null, the same text area shows a muted note with no underline and no click.
    Text(
        text = if (file != null) "Скачать PDF · до ${day(purchase.fileUntil)}"
               else "Файл PDF удалён — прошло 14 дней",
        fontSize = 13.sp,
        color = if (file != null) Palette.text else Palette.textMuted,
        textDecoration = if (file != null) TextDecoration.Underline else null,
        modifier = Modifier
            .padding(start = 16.dp, end = 16.dp, bottom = 10.dp)
            .then(if (file != null) Modifier.clickable { runCatching { uriHandler.openUri(Server.url + file) } }
                  else Modifier)
    )
}

/**
 * Pair purchase row. With both charts present it shows a combined line plus the PDF link; with
 * either missing it falls back to MissingRow and offers to restore the missing ones.
 */
@Composable
internal fun PairRow(
    pu: Purchase, a: SavedChart?, b: SavedChart?,
    onOpenPair: (SavedChart, SavedChart) -> Unit,
    onOpenSubject: (SavedChart) -> Unit,
) {
    // Карта удалена с телефона — нечего открывать. Пара всё равно
    // покупалась по данным обеих карт, и можно вернуть любую из них.
    if (a == null || b == null) {
        // A missing first chart shows the capitalised placeholder and a missing second one the
        // lowercase form, so the title reads as one phrase.
        val title = "${a?.name ?: "Карта удалена"} + ${b?.name ?: "Карта удалена".lowercase()}"
        // Contributes false to the restore list only when the first chart is missing.
        val firstGone = if (a == null) {
            false
        } else {
            null
        }
        // Contributes true only when the second chart is missing.
        val secondGone = if (b == null) {
            true
        } else {
            null
        }
        // Nulls are dropped, so the list has one entry per missing chart. First missing gives
        // [false], second gives [true], both give [false, true], and each entry becomes one
        // RestoreField.
        val gone = listOfNotNull(firstGone, secondGone)
        // onOpenSubject receives the rebuilt chart from whichever restore field is saved.
        MissingRow(title, pu, gone, onOpenSubject)
        return
    }
    // Both charts are non-null here thanks to the early return above.
    PairLine(pu, a, b, onOpenPair)
    PdfLink(pu)
}

/**
 * Both icons sit in the leading slot, and a tap hands the pair, in order a then b, to onOpenPair.
 */
@Composable
private fun PairLine(
    pu: Purchase, a: SavedChart, b: SavedChart,
    onOpenPair: (SavedChart, SavedChart) -> Unit,
) {
    // The subtitle is a fixed label for pair readings, not a chart line.
    PurchaseRow(
        onClick = { onOpenPair(a, b) },
        leading = {
            // Иконки обеих карт в один ряд.
            Row(verticalAlignment = Alignment.Top) {
                // Icons are laid out left to right in argument order.
                ChartIcon(a)
                ChartIcon(b)
            }
        },
        title = "${a.name} + ${b.name}",
        subtitle = "Отношения",
        date = pu.created,
    )
}

/**
 * Row for a bought cycle reading tied to one subject chart. It has no leading icon, and the title
 * comes from cycleName on the purchase's cycle key.
 */
@Composable
internal fun CycleRow(
    pu: Purchase, subject: SavedChart?,
    onOpenCycle: (SavedChart) -> Unit, onOpenSubject: (SavedChart) -> Unit,
) {
    // Карта удалена — её можно вернуть из покупки.
    if (subject == null) {
        // The cycle name stays in the title, so the user can still tell which cycle the missing
        // chart belonged to.
        MissingRow("${cycleName(pu.cycle)} · ${"Карта удалена".lowercase()}", pu, listOf(false), onOpenSubject)
        return
    }
    // Unlike PersonRow, no PdfLink is drawn under a cycle row.
    PurchaseRow(
        onClick = { onOpenCycle(subject) },
        leading = null,
        title = cycleName(pu.cycle),
        // Покупка по промокоду помечается в подписи.
        subtitle = subject.name + if (pu.promo != null) " · по промокоду" else "",
        date = pu.created,
    )
}

/**
 * Строка покупки, чья карта удалена с телефона. По нажатию раскрывает
 * поля возврата — по одному на каждый элемент [missing].
 */
@Composable
private fun MissingRow(
    title: String,
    pu: Purchase,
    missing: List<Boolean>,
    onOpenSubject: (SavedChart) -> Unit,
) {
    // Поля возврата свёрнуты до нажатия на строку.
    val expanded = remember { mutableStateOf(false) }
    // The subtitle flips with the expanded state, telling the user where restored birth data comes
    // from once the fields are open.
    val detail = if (expanded.value) "Дата и время рождения — из покупки" else "Нет на телефоне — нажмите, чтобы вернуть"
    // Tapping toggles rather than opens, so a second tap folds the restore fields away again.
    PurchaseRow(
        onClick = { expanded.value = !expanded.value },
        leading = { Icon(Icons.Filled.Error, null, Modifier.size(20.dp), tint = Palette.design) },
        title = title,
        subtitle = detail,
        date = pu.created,
    )
    // Fields are added below the row's own divider, one per entry in missing.
    if (expanded.value) {
        // Each Boolean is forwarded unchanged as RestoreField's local flag.
        missing.forEach { notMe ->
            RestoreField(pu, notMe, onOpenSubject)
        }
    }
}

/**
 * Restore input for one missing chart. It shows the purchase's stored birth moment, asks for a
 * name, and passes purchase.restored(name, local) to onRestore. showDivider = false also drops the
 * horizontal padding for use inside an already-padded card.
 */
@Composable
private fun RestoreField(purchase: Purchase, local: Boolean, onRestore: (SavedChart) -> Unit, showDivider: Boolean = true) {
    // Each RestoreField keeps its own typed name, so two fields under one pair row don't share
    // input.
    var name by remember { mutableStateOf("") }
    // The local flag picks which birth data purchase.birth returns. The same flag goes to
    // restored() below, so the shown time and the saved chart match.
    val bt = purchase.birth(local)
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = if (showDivider) 16.dp else 0.dp, vertical = 8.dp)
    ) {
        // The offset is printed next to the local time because the restored chart carries a time
        // zone, not a city.
        Text(
            "Рождение: ${bt.format(Formats.dateTime)} (${Formats.utc(bt.offset)})",
            color = Palette.textMuted, fontSize = 12.sp,
        )
        // The field takes all leftover width, and the button keeps its natural size at the end.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Done on the keyboard and the button both ignore a blank name, so a chart is never
            // restored with an empty name.
            OutlinedTextField(
                value = name, onValueChange = { name = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Имя для сохранения") },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { if (name.isNotBlank()) onRestore(purchase.restored(name, local)) }),
                singleLine = true,
            )
            // Keeps the save button from touching the field's outline.
            Spacer(Modifier.width(8.dp))
            // Disabled until the name has a non-blank character; the click guard repeats the
            // check.
            TextButton(
                onClick = { if (name.isNotBlank()) onRestore(purchase.restored(name, local)) },
                enabled = name.isNotBlank(),
            ) { Text("Сохранить") }
        }
        // Explains that a restored chart has no city and can be completed through the edit screen.
        Text(
            "Город покупка не хранит: карта вернётся с часовым поясом рождения, " +
                "город можно указать в «Изменить».",
            color = Palette.textMuted, fontSize = 12.sp, lineHeight = 16.sp,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
    // Only in list mode: inside the subscription card the divider is skipped.
    if (showDivider) HorizontalDivider(modifier = Modifier.padding(start = 16.dp), color = Palette.outline)
}

// One row of the purchase history: what was bought, for which chart, when and for how much.
@Composable
internal fun ReceiptRow(p: Purchase, charts: Map<String, SavedChart>) {
    // The lookup is by the purchase's chart id, so a deleted chart still yields a receipt line
    // with a placeholder name.
    val name = charts[p.chart]?.name ?: "карта удалена"
    // Titles are chosen by the kind string. Any kind other than the three listed is treated as a
    // cycle and named through cycleName.
    val title = when (p.kind) {
        "person" -> "Расшифровка · $name"
        "pair" -> "Пара $name + ${p.chart2?.let { charts[it]?.name } ?: "карта удалена"}"
        "subscription" -> "Подписка · $name"
        else -> "${cycleName(p.cycle)} · $name"
    }
    // The promo code wins over the free note. A purchase with promo "ABC" and price 0 reads
    // "<date> · промокод ABC", and only a code-less zero price gets " · без оплаты".
    val sub = day(p.created) + when {
        p.promo != null -> " · промокод ${p.promo}"
        p.price == 0 -> " · без оплаты"
        else -> ""
    }
    // Receipts aren't clickable and have no icon; the price in roubles fills the trailing slot, so
    // date is null.
    PurchaseRow(
        onClick = null, leading = null, title = title, subtitle = sub, date = null,
        trailing = "${p.price} ₽",
    )
}

/**
 * Shared row layout: optional leading content, a bold title over a muted subtitle, and a
 * right-aligned text, with a divider under every row. Without onClick the row gets no click
 * handling or ripple.
 */
@Composable
private fun PurchaseRow(
    onClick: (() -> Unit)?, leading: (@Composable () -> Unit)?,
    title: String, subtitle: String, date: Instant?,
    trailing: String? = null,
) {
    // The divider is inside the clickable column, so the tap target spans the divider too.
    Column(Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable { onClick() } else Modifier)) {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The leading slot is skipped entirely when null, so text starts flush at the row
            // padding.
            if (leading != null) {
                leading()
            }
            // The weight makes the text column take the leftover width, pushing the right text to
            // the edge.
            Column(Modifier.weight(1f)) {
                Text(title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text(subtitle, fontSize = 12.sp, color = Palette.textMuted)
            }
            // An explicit trailing text wins over the date
            val right = trailing ?: date?.let { day(it) }
            // The right text is primary-coloured when it is an explicit trailing value, and muted
            // when it is the fallback date.
            if (right != null) Text(
                right,
                fontSize = 12.sp,
                color = if (trailing != null) Palette.text else Palette.textMuted,
            )
        }
        // The divider is inset by 16dp to align with the row's text padding.
        HorizontalDivider(Modifier.padding(start = 16.dp), color = Palette.outline)
    }
}

// Header row of a chart: its icon, the title with an optional muted suffix,
// the chart line below, and an optional outlined badge at the end.
@Composable
private fun ChartHead(chart: SavedChart?, text: String, extra: String?, badge: String?) {
    // Without a chart, both the icon and the chart line are omitted, leaving only the title and
    // suffix.
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (chart != null) {
            ChartIcon(chart)
        }
        Column(Modifier.weight(1f)) {
            // Bottom alignment sets the smaller suffix on the title's baseline region; the extra
            // 1dp nudges it up slightly.
            Row(verticalAlignment = Alignment.Bottom) {
                Text(text, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                if (extra != null) {
                    Text("  " + extra, color = Palette.textMuted, fontSize = 11.sp,
                        modifier = Modifier.padding(bottom = 1.dp))
                }
            }
            if (chart != null) {
                Text(chartLine(chart), color = Palette.textMuted, fontSize = 12.sp)
            }
        }
        // Badge text in a thin outlined box; SubscriptionTab passes the plan label here.
        if (badge != null) {
            Text(
                badge,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .border(1.dp, Palette.outline, RoundedCornerShape(8.dp))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
            )
        }
    }
}

/** Строка под именем карты: дата и время рождения, город. */
internal fun chartLine(c: SavedChart): String = "${LocalDateTime.of(c.date, c.time).format(Formats.dateTime)}, ${c.city.name}"

/**
 * Full-size centered spinner, shown while Purchases.loaded is false.
 */
@Composable
private fun Loading() = Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Palette.textMuted) }

/**
 * Bordered card with 16dp corners. padCard = false drops the inner padding for content that pads
 * its own rows.
 */
@Composable
private fun Block(padCard: Boolean = true, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    // The outer 12dp padding is applied before the border, so it becomes margin outside the card;
    // the inner padding after clip sits inside it.
    Column(Modifier.padding(horizontal = 12.dp).fillMaxWidth().border(1.dp, Palette.outline, shape).clip(shape)
        .padding(if (padCard) 12.dp else 0.dp), content = content)
}

/**
 * Full-width divider with no inset, used between rows inside a Block.
 */
@Composable
private fun Hairline() = HorizontalDivider(color = Palette.outline)

/**
 * The row always shows the chart line and no date; only onOpen is wired to a tap.
 */
@Composable
private fun ReadingRow(chart: SavedChart, onOpen: (SavedChart) -> Unit, onPair: (SavedChart, SavedChart) -> Unit, onCycles: (SavedChart) -> Unit) =
    PurchaseRow({ onOpen(chart) }, { ChartIcon(chart) }, chart.name, chartLine(chart), null)

/**
 * Null gives the dash placeholder from the Instant?.day() extension.
 */
private fun shortDate(t: Instant?): String = t.day()

/**
 * Epoch milliseconds, formatted by the SimpleDateFormat overload of day.
 */
private fun shortDate(ms: Long): String = day(ms)

/**
 * Without this JVM name, this function and the Instant?.day() extension would both compile to a
 * static day(Instant) in the file class and clash.
 */
@JvmName("dayOf")
private fun day(t: Instant?): String = t.day()

/**
 * Takes exactly MINI_WIDTH across; because width comes before padding, the 14dp end padding sits
 * inside that width instead of adding to it.
 */
@Composable
internal fun IconGap() = Spacer(Modifier.width(MINI_WIDTH).padding(end = 14.dp))

/**
 * Centered empty-state block: a bold title and a muted message, with generous top padding so it
 * sits below the tab bar.
 */
@Composable
internal fun Empty(title: String, message: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 28.dp, end = 28.dp, top = 48.dp, bottom = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            title,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        // Small gap between the title and the explanatory message.
        Spacer(Modifier.height(6.dp))
        Text(
            message,
            color = Palette.textMuted,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp,
        )
    }
}

// The footer links: activate a promo code, refresh, contact support.
@Composable
internal fun Footer(
    note: String?,
    chart: SavedChart?,
    onRefresh: () -> Unit,
    onUnavailable: () -> Unit,
) {
    // Captured here so the support link's remembered lambda can call openUri later.
    val uri = LocalUriHandler.current
    // Once true, this stays true for as long as the Footer is in composition, so the promo field
    // doesn't collapse back into a link.
    var promo by remember { mutableStateOf(false) }
    // Keyed on onUnavailable, so a new callback from the caller replaces the cached lambda.
    val onPromo = remember(onUnavailable) {
        {
            // The promo field is shown only with a live purchases connection;
            // otherwise the caller handles it.
            if (Purchases.live != null) promo = true else onUnavailable()
        }
    }

    // Centered column: the promo entry first, then the refresh and support links side by side,
    // then the optional note.
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The link and the field swap in place, so the footer grows only by the field's height.
        if (promo) {
            PromoField(chart)
        } else {
            // A tap either opens the field or hands off to onUnavailable, depending on
            // Purchases.live at tap time.
            FootLink("Ввести промокод", onPromo)
        }
        // The two links keep 18dp between them and align at the top, in case one wraps to two
        // lines.
        Row(
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The caller decides what refreshing means; this link only forwards the tap.
            FootLink("Не видите покупку? Обновить", onRefresh)
            // The remembered lambda is rebuilt only when the URI handler changes.
            FootLink(
                "Поддержка",
                remember(uri) {
                    {
                        // Any exception from openUri is dropped, so a tap with no mail handler
                        // simply does nothing.
                        runCatching {
                            uri.openUri("mailto:support@helpdesk.example")
                        }
                    }
                },
            )
        }
        // A null note draws nothing, while an empty string still draws an empty Text with top
        // padding.
        if (note != null) {
            Text(
                note,
                modifier = Modifier.padding(top = 8.dp),
                color = Palette.textMuted,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * Promo code input with an apply button and a result line. The three states are kept as
 * MutableState objects so promoApply can write them from its coroutine.
 */
@Composable
private fun PromoField(chart: SavedChart?) {
    // Scope tied to this composable; leaving composition cancels a redemption that is still
    // running.
    val scope = rememberCoroutineScope()
    // A state object is kept alongside the delegated var because promoApply needs the object
    // itself to clear the code.
    val codeState = remember { mutableStateOf("") }
    var code by codeState
    // busy is read-only here; only promoApply sets it.
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    // Pair of (success, message), null until the first attempt finishes.
    val resultState = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    val result by resultState
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Input is upper-cased on every change, so pasted lowercase codes are sent upper-case
            // too.
            OutlinedTextField(
                value = code, onValueChange = { code = it.uppercase() },
                modifier = Modifier.weight(1f), singleLine = true,
                placeholder = { Text("Промокод") },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { promoApply(chart, scope, resultState, busyState, codeState) }))
            // Gap between the field and the apply action.
            Spacer(Modifier.width(8.dp))
            // While busy, the label shows an ellipsis in place of the action name.
            BottomAction(if (busy) "…" else "Применить", onClick = {
                // Ignore taps while the code is empty or a request is already running
                if (code.isNotBlank() && !busy) {
                    // The same call as the keyboard Done action.
                    promoApply(chart, scope, resultState, busyState, codeState)
                }
            })
        }
        // Success text uses the personB colour and failure the design colour.
        result?.let { (ok, text) ->
            Text(text, color = if (ok) Palette.personB else Palette.design, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
        }
    }
}

// This excerpt of the screen's file holds the promo-code field logic, the footer link,
// and the date, plan and cycle-name helpers.

/** checks the promo code off the main thread, shows the answer and clears the field once it was accepted */
private fun promoApply(
    me: SavedChart?,
    scope: CoroutineScope,
    answer: MutableState<Pair<Boolean, String>?>,
    busy: MutableState<Boolean>,
    code: MutableState<String>,
) {
    // Without a chart there is nothing to attach the subscription to, so no request is made and
    // busy is never set.
    if (me == null) {
        answer.value = false to "Карты подписки нет на этом телефоне — верните её выше"
        return
    }
    // Set before launching, so the button shows the busy state from the same frame.
    busy.value = true
    // Read before the request, so the message reflects whether a subscription was active before
    // this code applied.
    val extending = Purchases.subscription?.active == true
    // Runs on the caller's scope; the answer and busy writes below happen back on that scope's
    // dispatcher.
    scope.launch {
        // code.value is read when the IO block runs, not when the button was tapped. A thrown
        // error becomes (false, its message), or the fallback word when the message is null.
        answer.value = withContext(Dispatchers.IO) { runCatching { Purchases.redeem(code.value, "subscription", me) }
            .fold({ true to if (extending) "Подписка продлена" else "Подписка оформлена" }, { false to (it.message ?: "Ошибка") }) }
        // Reset on both success and failure, so the button is usable again.
        busy.value = false
        // A rejected code stays in the field so it can be corrected.
        if (answer.value?.first == true) code.value = ""
    }
}

/** keyboard "done" action of the promo field: submits a non-blank code unless a check is already running */
internal fun promoDone(
    code: MutableState<String>,
    busy: MutableState<Boolean>,
    me: SavedChart?,
    scope: CoroutineScope,
    answer: MutableState<Pair<Boolean, String>?>,
): KeyboardActionScope.() -> Unit = {
    if (code.value.isNotBlank() && !busy.value) promoApply(me, scope, answer, busy, code)
}

/** plan label from the length of the paid period: more than 40 days is a year */
private fun plan(p: Purchase): String? = p.until?.let {
    // Compares seconds between purchase and expiry. A 30-day period (2,592,000 s) is under
    // 3,456,000 and gives "Месяц"; a 365-day period gives "Год". A purchase with no until gives
    // null.
    if (it.epochSecond - p.created.epochSecond > 3456000L) "Год" else "Месяц"
}

/**
 * Converts to the device's time zone before formatting, so the shown day depends on the phone's
 * zone setting.
 */
private fun Instant?.day() = this?.atZone(ZoneId.systemDefault())?.format(Formats.date) ?: "—"

/** readable name for a solar cycle or transit key */
fun cycleName(key: String?): String = when {
    // A null key gives the generic cycle label.
    key == null -> "Цикл"
    // The suffix is shown as is: "solar-5" becomes "Солнечное возвращение 5".
    key.startsWith("solar-") -> "Солнечное возвращение ${key.removePrefix("solar-")}"
    // "saturn-1" and "saturn-2" map to first and second; every other suffix, "3" or anything else,
    // reads as third.
    key.startsWith("saturn-") -> "Возврат Сатурна, " + when (key.removePrefix("saturn-")) {
        "1" -> "первый"; "2" -> "второй"; else -> "третий"
    }
    // The remaining known keys are matched exactly, and any unknown key is returned unchanged as
    // its own label.
    key == "uranus" -> "Оппозиция Урана"
    key == "chiron" -> "Возврат Хирона"
    key == "lunar" -> "Лунный цикл"
    else -> key
}

/**
 * Underlined tappable text; the padding is applied after clickable, so it widens the tap area.
 */
@Composable
private fun FootLink(label: String, onTap: () -> Unit) =
    Text(label, modifier = Modifier.clickable(onClick = onTap).padding(vertical = 6.dp), fontSize = 13.sp,
         textDecoration = TextDecoration.Underline)

/**
 * Formats epoch milliseconds as day, short month name and year, with Russian month names, in the
 * default time zone of SimpleDateFormat.
 */
private fun day(time: Long): String =
    java.text.SimpleDateFormat("d MMM yyyy", java.util.Locale("ru")).format(java.util.Date(time))

/**
 * Погашает промокод. Возврат — пара (успех, сообщение для пользователя).
 */
private suspend fun redeemPromo(
    chart: SavedChart,
    code: String,
    extending: Boolean,
): Pair<Boolean, String> =
    runCatching { Purchases.redeem(code, "subscription", chart) }
        .fold(
            onSuccess = { p ->
                val msg = if (extending) {
                    "Готово: подписка продлена до ${day(p.until)}"
                } else {
                    "Готово: подписка на карту «${chart.name}» до ${day(p.until)}"
                }
                true to msg
            },
            onFailure = { e -> false to (e.message ?: "Не получилось, попробуйте ещё раз") },
        )

/**
 * Suspends until Purchases.refreshQuietly returns; there is no error handling of its own.
 */
private suspend fun refreshPurchasesQuietly() {
    Purchases.refreshQuietly()
}

// Chart tabs are only offered when PDF readings are enabled.
private val TABS: List<String> get() = if (Features.pdf) {
    // Five tabs with PDF readings: subscription, people, pairs, cycles, receipts.
    listOf("Подписка", "Люди", "Пары", "Циклы", "Чеки")
} else {
    // Without PDF, only subscription and receipts remain.
    listOf("Подписка", "Чеки")
}

/**
 * Top-level purchases screen. It refreshes purchases once on entry, shows a sign-in prompt when
 * there is no session, and otherwise a tab pager whose pages are drawn by PurchasesTabContent.
 */
@Composable fun PurchasesScreen(
    charts: List<SavedChart>, onMenu: () -> Unit, onOpen: (SavedChart) -> Unit, onPair: (SavedChart, SavedChart) -> Unit,
    onCycles: (SavedChart) -> Unit,
    onLogin: () -> Unit, onSubscribe: () -> Unit, onRestore: (SavedChart) -> Unit,
) {
    // Passed down to page content for launching requests tied to this screen.
    val scope = rememberCoroutineScope()
    var selected by remember { mutableStateOf<String?>(null) }
    // The Unit key runs the refresh once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            Purchases.refresh()
        }
    }
    // Chart id to chart map, rebuilt on each recomposition from the current charts list.
    val byId = charts.associateBy { it.id }
    Column(Modifier.fillMaxSize()) {
        TopBar("Мои покупки", NavIcon.MENU, onMenu)
        // Session is checked on every recomposition; signing in elsewhere swaps this branch once
        // the screen recomposes.
        if (Account.session == null) {
            Column(
                Modifier.fillMaxSize().padding(32.dp),
                verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Heading of the signed-out prompt, explaining that purchases live in the account.
                Text("Покупки хранятся в учётной записи", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                Spacer(Modifier.height(6.dp))
                Text("Войдите, чтобы увидеть подписку и купленные расшифровки.", color = Palette.textMuted, fontSize = 13.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.height(18.dp)); BottomAction("Войти", onClick = onLogin)
            }
        } else {
            // With PDF enabled, every purchase passes this filter; without it, only subscriptions
            // remain.
            val subs = Purchases.list.filter { it.kind == "subscription" || Features.pdf }
            // Captured once, so the pager and its page content see the same tab list within one
            // composition.
            val tabs = TABS
            // The note state survives tab switches because it lives above the pager.
            val note = remember { mutableStateOf("") }
            // The page lambda receives the page index, which is passed to the content function's
            // result.
            TabPager(tabs) {
                // Every page shows the spinner until the first load completes.
                if (!Purchases.loaded) Loading()
                else PurchasesTabContent(tabs, byId, onRestore, onSubscribe, subs, charts, scope, onOpen, onPair, onCycles, note)(it)
            }
        }
    }
}

/** The first inline body of the pager's page: fixed texts, no chart, renewal, restore field or footer; PurchasesTabContent draws the page now. */
@Composable
private fun InlinePurchasesPage(
    tabs: List<String>, it: Int, subs: List<Purchase>, byId: Map<String, SavedChart>, onOpen: (SavedChart) -> Unit,
    onPair: (SavedChart, SavedChart) -> Unit, onCycles: (SavedChart) -> Unit, onSubscribe: () -> Unit, onRestore: (SavedChart) -> Unit,
) {
                // Pages are chosen by tab title string; every title other than the subscription
                // one falls through to the readings list.
                when (tabs[it]) {
                    "Подписка" -> {
                        // A second loaded check, so this page works when called directly.
                        if (!Purchases.loaded) Loading()
                        else if (subs.isEmpty()) Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("Подписка не оформлена", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                            Spacer(Modifier.height(6.dp))
                            Text("HD Schematic Premium за $MONTH_PRICE ₽/мес — даёт разборы через ИИ и неограниченное число своих карт.", color = Palette.textMuted, fontSize = 13.sp, textAlign = TextAlign.Center)
                            Spacer(Modifier.height(18.dp)); BottomAction("Оформить подписку", onClick = onSubscribe)
                        } else LazyColumn(Modifier.fillMaxSize()) {
                            // Section caption above the card.
                            item { Text("Активная подписка", color = Palette.textMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(12.dp, 0.dp, 12.dp, 4.dp)) }
                            // The card has no inner padding because each row pads itself.
                            item { Block(padCard = false) {
                                // Every subscription purchase becomes its own row inside one card.
                                subs.forEachIndexed { index, p ->
                                    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                        Column(Modifier.weight(1f)) {
                                            Text("Premium · ежемесячно", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                                            Text("Куплено ${shortDate(p.created)}", color = Palette.textMuted, fontSize = 11.sp)
                                            // A missing until is treated as the largest time, so
                                            // such a purchase always counts as still valid.
                                            val until = p.until?.toEpochMilli() ?: Long.MAX_VALUE
                                            // Compares against the current clock at composition,
                                            // choosing "until" or "expired" wording.
                                            Text(if (until > System.currentTimeMillis()) "Действует до ${shortDate(until)}" else "Истекла ${shortDate(until)}",
                                                color = Palette.textMuted, fontSize = 11.sp)
                                        }
                                        // A fixed monthly price is shown, not the purchase's own
                                        // price.
                                        Text("$MONTH_PRICE ₽", color = Palette.centerG, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                                    }
                                    // Dividers go between rows only, never after the last one.
                                    if (index != subs.lastIndex) Hairline()
                                }
                            } }
                            // Muted footnote under the card.
                            item { Text("Поиск квоты и авторизация — на возможности, не на сервере.", color = Palette.textMuted, fontSize = 11.sp, modifier = Modifier.padding(12.dp)) }
                        }
                    }
                    else -> {
                        // Non-subscription purchases only, shown the same way on every
                        // non-subscription tab.
                        val readings = subs.filter { p -> p.kind != "subscription" }
                        if (!Purchases.loaded) Loading()
                        else if (readings.isEmpty()) Empty("Своих данных пока нет", "Здесь появятся купленные расшифровки")
                        else LazyColumn(Modifier.fillMaxSize()) {
                            // Index-based items over the filtered list.
                            items(readings.size) { index ->
                                val r = readings[index].chart
                                // A purchase whose chart id is not in the map gets a tappable
                                // placeholder row.
                                val chart = byId[r]
                                // The placeholder tap restores a chart named with the placeholder
                                // text through the single-argument restored.
                                if (chart != null) ReadingRow(chart, onOpen, onPair, onCycles) else Row(
                                    Modifier.fillMaxWidth().clickable { onRestore(readings[index].restored(MISSING)) }.padding(12.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) { Text(MISSING, color = Palette.design, fontSize = 12.sp, modifier = Modifier.weight(1f)) }
                                // Divider after every row, including the last.
                                Hairline()
                            }
                        }
                    }
                }
}

/**
 * Placeholder label for purchases whose chart is no longer on the phone.
 */
private const val MISSING = "Карта удалена"

/**
 * Monthly price in roubles, used in the offer text and subscription rows.
 */
private const val MONTH_PRICE = 299

// Loads the note off the main thread, then stores it in the given state.
internal fun refreshNote(scope: CoroutineScope, state: MutableState<String>): Job =
    scope.launch {
        // The status text is loaded on IO and assigned back on the launching scope's context.
        val note = withContext(Dispatchers.IO) { refreshStatus() }
        state.value = note
    }

/**
 * Subscription card with three states: active by promo code, active and paid with renewal
 * controls, or ended. With no subscription it shows an offer and a subscribe button.
 */
@Composable
internal fun SubscriptionTab(charts: Map<String, SavedChart>, onHome: (SavedChart) -> Unit, onSubscribe: () -> Unit) {
    // Read once per composition; all branches below use this same snapshot.
    val sub = Purchases.subscription
    // One shape for border and clip, so content is trimmed to the rounded outline.
    val shape = RoundedCornerShape(16.dp)
    Box(modifier = Modifier.padding(16.dp)
        .fillMaxWidth()
        .border(1.dp, Palette.outline, shape)
        .clip(shape)) {
        // Inner padding keeps content off the card border.
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top) {
            // The chart may be absent even when a subscription exists; the head then falls back to
            // a generic name.
            if (sub != null) {
                // Lookup by the subscription's chart id.
                val chart = charts[sub.chart]
                // The suffix marks the user's own chart; the badge is the plan label, or nothing
                // when until is null.
                ChartHead(chart, chart?.name ?: "Своя карта",
                    if (chart?.id == MyChart.id) "это я" else null, plan(sub))
                // No saved chart for this subscription: offer to restore it.
                if (chart == null) RestoreField(sub, false, onHome, false)
                // Separates the chart head from the status lines.
                Spacer(Modifier.height(12.dp))
                // Promo subscriptions have no renewal controls and show the code used.
                if (sub.active && sub.promo != null) {
                    // Promo subscription: no payment involved.
                    Text("Действует до ${day(sub.until)}", fontSize = 14.sp)
                    // Names the promo code and notes that no payment was taken.
                    Text("Оформлена по промокоду ${sub.promo} · без оплаты",
                        color = Palette.textMuted, fontSize = 12.sp)
                } else if (sub.active) {
                    // The expiry line is shared by the renewing and non-renewing cases.
                    Text("Действует до ${day(sub.until)}", fontSize = 14.sp)
                    // Renewal on: next date and price; off: the subscription ends on that date.
                    Text(if (sub.renew)
                        "Продлится ${day(sub.until)}" + (if (sub.price > 0) " · ${sub.price} ₽" else "")
                    else
                        "Продление отключено — подписка закончится в этот день",
                        color = Palette.textMuted, fontSize = 12.sp, lineHeight = 17.sp)
                    // Space before the renewal button.
                    Spacer(Modifier.height(10.dp))
                    // Renewal toggling lives in its own composable with its own state.
                    RenewControl(sub)
                } else {
                    // An inactive subscription shows only its end date.
                    Text("Закончилась ${day(sub.until)}", fontSize = 14.sp)
                }
            } else {
                // Offer for users without a subscription.
                Text("Подписка", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // Describes what the subscription includes.
                Text("Всё о вас: постоянное и живое — транзиты, Луна, лунные циклы, календари, " +
                    "уведомления. И близкий человек: ваша пара целиком и её транзиты.",
                    modifier = Modifier.padding(top = 6.dp),
                    color = Palette.textMuted, fontSize = 13.sp, lineHeight = 18.sp)
                // The price is written directly in the text here, not taken from MONTH_PRICE.
                Text("299 ₽ в месяц", modifier = Modifier.padding(top = 10.dp),
                    fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // Gap before the subscribe action.
                Spacer(Modifier.height(12.dp))
                // Hands off to the caller's subscribe flow.
                BottomAction("Оформить подписку", onClick = onSubscribe)
            }
        }
    }
}

// ─── Управление подпиской ───────────────────────────────────────────────────
@Composable
private fun RenewControl(purchase: Purchase) {
    // Requests launched here are cancelled when the control leaves composition.
    val scope = rememberCoroutineScope()
    // Shows the sliding confirmation strip over the cancel button.
    var confirmCancel by remember { mutableStateOf(false) }
    // Switches the control into the consent view for turning renewal on.
    var enabling by remember { mutableStateOf(false) }
    // Tracks the consent box; the enable button stays disabled until it is checked.
    var consent by remember { mutableStateOf(false) }
    // Error text from the last attempt; null hides it.
    var msg by remember { mutableStateOf<String?>(null) }

    // Toggles renewal on IO, then rereads the purchase from Purchases.list by id, falling back to
    // the given purchase, to check the requested state took effect.
    fun set(renew: Boolean) = scope.launch {
        // Cleared first, so an old error disappears when a new attempt starts.
        msg = null
        // Any exception text is shown below the control; a null message shows nothing.
        try {
            // Both calls run in one IO block, so the lookup sees the list after the renew call
            // returns.
            val r = withContext(Dispatchers.IO) { Purchases.renew(purchase, renew); Purchases.list.firstOrNull { it.id == purchase.id } ?: purchase }
            // On a successful cancel, all three flags reset; a successful enable leaves the flags
            // alone, and a mismatch sets an error naming the failed direction.
            if (r.renew == renew) { if (!renew) { confirmCancel = false; enabling = false; consent = false } }
            else msg = if (renew) "Не удалось включить продление" else "Не удалось отменить"
        } catch (e: Exception) { msg = e.message }
    }

    // согласие для включения продления (пользователь ещё не дал автоплатёж)
    if (!purchase.renew && enabling) {
        // The charge period follows plan(): a year plan says "год", anything else, including no
        // plan, says "месяц".
        val period = if (plan(purchase) == "Год") "год" else "месяц"
        // States the price and the next charge date before consent is given.
        Text(
            "Автоматическое продление: ${purchase.price} ₽ раз в $period, " +
                "следующее списание — ${day(purchase.until)}", fontSize = 13.sp, lineHeight = 18.sp
        )
        // Consent box state is lifted here so it can gate the enable button.
        ConsentBox(consent) { consent = it }
        // The enable action sits next to a cancel that leaves the consent view.
        Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Disabled until consent is true.
            Outlined("Включить продление", consent) { set(true) }
            // Clears consent too, so reopening the view starts unchecked.
            TextButton(onClick = { enabling = false; consent = false }) { Text("Отмена", fontSize = 12.sp) }
        }
        // Error text is shown inside the consent view as well.
        msg?.let { Text(it, color = Palette.design, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp)) }
        // Ends the composable early, so the toggle button and strip below are not drawn in this
        // mode.
        return@RenewControl
    }

    // Box lets the confirmation strip be laid exactly over the button.
    Box(Modifier.fillMaxWidth()) {
        // The button text and action depend on the current renew flag of the given purchase.
        if (purchase.renew) Outlined("Отменить продление") { confirmCancel = true }
        else Outlined("Включить продление") { enabling = true }
        // Sized to the parent Box; the offset lambda returns the full width, so the strip slides
        // in from and out to the right edge.
        AnimatedVisibility(
            confirmCancel,
            modifier = Modifier.matchParentSize(),
            enter = slideInHorizontally(tween(220)) { it },
            exit = slideOutHorizontally(tween(180)) { it }
        ) {
            // Полоса подтверждения перекрывает кнопку целиком; текст отступает
            // на 12dp от левого края полосы.
            Row(
                Modifier
                    .fillMaxSize()
                    .background(Palette.centerEmpty, RoundedCornerShape(10.dp))
                    .padding(start = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The question takes the remaining width, and the two actions follow it.
                Text("Отменить продление?", Modifier.weight(1f), fontSize = 14.sp)
                // Sends the cancel request; the strip stays up until a successful result resets
                // confirmCancel.
                TextButton(onClick = { set(false) }) { Text("Отменить", fontSize = 12.sp) }
                // Closes the strip without any request.
                TextButton(onClick = { confirmCancel = false }) { Text("Назад", fontSize = 12.sp) }
            }
        }
    }
    // Error text from the last attempt, shown under the button.
    msg?.let { Text(it, color = Palette.design, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp)) }
}
