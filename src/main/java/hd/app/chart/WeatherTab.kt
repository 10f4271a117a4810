/*
 * Shows the "Погода ума" tab and a single-cell card. Both turn sky windows from SkyColor into
 * wording through the reader's MindForm. In the tab, a background producer computes the chosen
 * day's windows and tags the result with that day. The tab then derives the current window index
 * from that day, an explicitly picked hour, or the present moment. The arrows, the day strip and
 * the detail sections all read that one window. Formatting helpers convert instants to text in the
 * system default zone.
 */
package hd.app.chart

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Account
import hd.app.data.ChartView
import hd.app.data.FearTouch
import hd.app.data.MindCell
import hd.app.data.MindForm
import hd.app.data.MindTexts
import hd.app.data.Pull
import hd.app.data.SkyColor
import hd.app.data.SkyWindow
import hd.app.data.WeatherTexts
import hd.app.theme.Palette
import hd.engine.Chart
import hd.engine.Planet
import hd.engine.Side
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Tab title constant; the locked-state call below passes the same text as a separate literal.
 */
const val WEATHER_TAB = "Погода ума"

/**
 * Fixed height of the placeholder box, shown only before any day's windows have arrived.
 */
private val LOADING_HEIGHT = 480.dp

/**
 * Вкладка «Погода ума»: окна неба выбранного дня и то, как каждое из них откликается в уме
 * по карте читателя ([MindForm]).
 */
@Composable
fun WeatherTab(view: ChartView, unlocked: Boolean = Account.unlocked, onGate: ((GateRequest) -> Unit)? = null, at: Instant? = null) {
    val chart = view.chart
    // Rebuilt only when the chart instance changes, so every section below shares one MindForm per
    // chart.
    val form = remember(chart) { MindForm.of(chart) }
    // With `at` null the key never changes, so the first composition's Instant.now() stays frozen
    // for the life of this composition. The "Сейчас/Было/Дальше" labels do not advance on their
    // own.
    val now = remember(at) { at ?: Instant.now() }
    val zone = remember { ZoneId.systemDefault() }
    // Calendar date of `now` in the system zone; it decides whether the windows shown are treated
    // as today's.
    val today = remember(now) { now.atZone(zone).toLocalDate() }

    // Показываемый день; листается по дням, час выбирается в ленте или стрелками.
    var day by remember { mutableStateOf(today) }
    var picked by remember { mutableStateOf<Instant?>(null) }   // явно выбранный час (null — текущий час или начало дня)
    var dayTurning by remember { mutableStateOf(false) }        // переходим на соседний день
    // Окна неба выбранного дня считаются в фоне; в паре — день, для которого они посчитаны.
    val shown = produceState<Pair<LocalDate, List<SkyWindow>>?>(null, day) {
        val d = day // снимком: результат помечается днём, для которого посчитан
        // SkyColor.day runs on the Default dispatcher, keeping the per-day computation off the
        // main thread.
        value = d to withContext(Dispatchers.Default) { SkyColor.day(d, zone) }
    }.value
    val scope = rememberCoroutineScope()

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Вступление — показывается и до платной заглушки.
        Text("Небо каждые три-четыре часа меняет настроение мира — и зажигает в вашем уме то одни места, то другие. " +
            "Здесь видно, что звучит в вас сейчас, какие часы сегодня ваши, а в какие легко уйти от своего.",
            color = Palette.text, fontSize = 13.sp, lineHeight = 18.sp)
        // Locked users see only the intro paragraph and the subscriber stub; nothing else in the
        // tab is composed or computed.
        if (!unlocked) {
            ForSubscribers("Погода ума")
            return@Column
        }
        // Пока окна не посчитаны — пустой циферблат и заглушка.
        val (shownDay, dayWindows) = shown ?: run {
            SkyDial(null)
            Box(Modifier.fillMaxWidth().height(LOADING_HEIGHT), contentAlignment = Alignment.Center) {
                Text("Считаю небо…", color = Palette.textMuted, fontSize = 13.sp)
            }
            return@Column
        }
        val off = shownDay != day                        // день уже листнули, а окна ещё старые
        // Midnight of the day the windows were computed for, in the same zone that produced them.
        val dayStart = shownDay.atStartOfDay(zone).toInstant()
        // Для сегодня — окно с текущим моментом, для другого дня — первое окно с его полуночи.
        val nowIdx = if (shownDay == today) dayWindows.indexOfFirst { contains(it, now) }
            else dayWindows.indexOfFirst { !it.from.isBefore(dayStart) }   // с полуночи листаемого дня
        // A picked instant is matched by exact `from`, so a pick left over from another day's list
        // misses and falls back to nowIdx. Example: picked=null and nowIdx=-1 give idx 0.
        val idx = (picked?.let { h -> dayWindows.indexOfFirst { it.from == h }.takeIf { i -> i >= 0 } } ?: nowIdx).coerceAtLeast(0)
        // Indexes directly; the list from SkyColor.day is assumed non-empty here.
        val reading = dayWindows[idx]

        // Moves by d windows. Example: with idx=0 and d=-1, j=-1 is outside the list, so the
        // neighbouring day is requested. A repeat tap while dayTurning is still true falls through
        // the `when` and does nothing.
        val step: (Int) -> Unit = { d ->
            val j = idx + d
            when {
                j in dayWindows.indices -> picked = dayWindows[j].from   // соседний час внутри дня
                !dayTurning -> {                                          // край дня → соседний день
                    // Set before launching, so the guard above already holds for any tap that
                    // arrives while stepDay is running.
                    dayTurning = true
                    // stepDay gets the current reading and setters for the picked hour, the day
                    // and the turning flag; the three state changes happen only through these
                    // callbacks.
                    scope.launch { stepDay(zone, d, reading, { picked = it }, { day = it }, { dayTurning = it }) }
                }
            }
        }
        // Stores the window's start instant rather than its index, so the selection survives list
        // changes only if an identical start exists.
        val onPick: (Int) -> Unit = { i -> picked = dayWindows[i].from }

        // Drawn even while `off` is true, so the dial keeps the old day's window until the new
        // list arrives.
        SkyDial(reading)
        // Подпись и кольца гаснут, пока окна нового дня не посчитаны.
        Column(Modifier.alpha(if (off) 0f else 1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { step(-1) }) {
                    Icon(Icons.Default.ChevronLeft, "предыдущее окно неба")
                }
                Column(
                    Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                ) {
                    // Compares the whole window with the frozen `now`: inside gives "Сейчас",
                    // fully ended gives "Было", anything later gives "Дальше".
                    val label = when {
                        contains(reading, now) -> "Сейчас"
                        reading.to.isBefore(now) -> "Было"
                        else -> "Дальше"
                    }
                    Text(label, color = Palette.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                    Text(span(reading), color = Palette.textMuted, fontSize = 13.sp, textAlign = TextAlign.Center)
                }
                IconButton(onClick = { step(1) }) {
                    Icon(Icons.Default.ChevronRight, "следующее окно неба")
                }
            }
            // The same sky colour is judged twice, once against the reader's motivation and once
            // against their view.
            Fact("Ваш ум в эти часы", mindWords(Pull.of(reading.color, form.motivation)))
            Fact("Ваш взгляд", viewWords(Pull.of(reading.color, form.view)))
        } // подпись и кольца

        // Gets the target `day` for its header but the windows of `shownDay`, and hides rows while
        // they differ. Paging through the header clears `picked`, so the new day opens on nowIdx.
        DayList(day, today, dayWindows, form, idx, now, animating = off, onPrev = { d -> day = d; picked = null }, onPick = onPick)
        Section("Что в эти часы загорается в уме", "weather") {
            WeatherTabBody(form, reading, view, onGate)()
        }
        Section("Какие страхи включает небо", "weather") {
            // Keyed on the window start, so touches are recomputed only when another window is
            // selected; null shows the counting text.
            val touches = produceState<List<FearTouch>?>(null, reading.from) { fillTouches(reading, chart) }.value
            if (touches != null) FearStory(touches, sky = true)
            else Text("Считаю небо…", color = Palette.textMuted, fontSize = 13.sp)
        }
        Section("Чем движим мир в эти часы", "weather") {
            Texted(WeatherTexts.sky(reading.color))
        }
        Section("Что наблюдать", "weather") {
            Texted(WeatherTexts.watch)
        }
        Section("Как это устроено", "weather") {
            Texted(WeatherTexts.how)
            Text("Ваш расклад", Modifier.padding(top = 6.dp), color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Fact("Цвет неба в эти часы", "${reading.color} · ваша мотивация — ${form.motivation}, взгляд — ${form.view}")
            // Когда кончаются линия и ворота неба этого окна — считается отдельно.
            val ends = produceState<Pair<Instant, Instant>?>(null, reading.from) {
                fillEnds(reading)
            }.value
            if (ends != null) {
                val (lineEnd, gateEnd) = ends
                Fact("Линия неба", "${reading.line}-я · до ${moment(lineEnd)}")
                Fact("Ворота неба", "${reading.gate} · до ${moment(gateEnd)}")
            }
        }
    }
}

/**
 * Both ends are inclusive, so an instant equal to one window's `to` and the next window's `from`
 * matches both. indexOfFirst then picks the earlier window.
 */
private fun contains(w: SkyWindow, at: Instant) = !at.isBefore(w.from) && !at.isAfter(w.to)

/** Лента дня: листание по дням и окна неба выбранного дня со словами о том, как они звучат в уме. */
@Composable
private fun DayList(shownDay: LocalDate, today: LocalDate, dayWindows: List<SkyWindow>,
    form: MindForm, idx: Int, now: Instant, animating: Boolean, onPrev: (LocalDate) -> Unit, onPick: (Int) -> Unit) {
    // Colour used both for the selected-row tint and for the back-to-today link.
    val soft = Palette.side(Side.PERSONALITY)
    val shape = RoundedCornerShape(6.dp)
    Column(
        Modifier.fillMaxWidth().frame().padding(horizontal = 4.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { onPrev(shownDay.minusDays(1)) }) {
                Icon(Icons.Default.ChevronLeft, "предыдущий день", tint = Palette.textMuted)
            }
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(dayTitle(shownDay, today), color = Palette.text, fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                // Hidden on today itself; tapping it sends `today` through onPrev, which also
                // clears the picked hour.
                if (shownDay != today)            // не сегодня — одним тапом вернуться к сегодня
                    Text("к сегодня", Modifier.clip(shape).clickable { onPrev(today) }
                        .padding(horizontal = 6.dp, vertical = 2.dp), color = soft, fontSize = 12.sp)
            }
            IconButton(onClick = { onPrev(shownDay.plusDays(1)) }) {
                Icon(Icons.Default.ChevronRight, "следующий день", tint = Palette.textMuted)
            }
        }
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // Alpha 0 keeps the rows' space in the layout while they are stale, so the strip does
            // not jump; the centred text below is overlaid instead.
            Column(Modifier.fillMaxWidth().alpha(if (animating) 0f else 1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                dayWindows.forEachIndexed { i, win ->
                    val past = win.to.isBefore(now)
                    val current = contains(win, now)
                    // Only the row at idx is tinted, at 14 % of the side colour; idx already
                    // includes the fallback to row 0.
                    val rowBg = if (i == idx) soft.copy(alpha = 0.14f) else Color.Transparent
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 4.dp).clip(shape)
                            .background(rowBg).clickable { onPick(i) }
                            .padding(horizontal = 6.dp, vertical = 4.5.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Start time only, as 24-hour "HH:mm" in the system zone.
                        Text(TIME.format(win.from.atZone(ZoneId.systemDefault())),
                            color = if (past) Palette.textMuted else Palette.text,
                            fontSize = 13.sp, fontWeight = if (current) FontWeight.Bold else FontWeight.Normal,
                            modifier = Modifier.width(52.dp))
                        Text(dayWords(form, win.color) + if (current) " · сейчас" else "",
                            color = if (past) Palette.textMuted else Palette.text,
                            fontSize = 13.sp, fontWeight = if (current) FontWeight.SemiBold else FontWeight.Normal,
                            lineHeight = 17.sp)
                    }
                }
            }
            if (animating)
                Text("Считаю небо…", Modifier.align(Alignment.Center), color = Palette.textMuted, fontSize = 13.sp)
        }
    }
}

/**
 * Russian locale supplies the genitive month and the weekday names; dayTitle capitalises the first
 * letter, since the weekday comes out lower-case.
 */
private val WEEKDAY_DATE = DateTimeFormatter.ofPattern("EEEE, d MMMM", Locale.forLanguageTag("ru"))
private val DAY_MONTH = DateTimeFormatter.ofPattern("d MMMM", Locale.forLanguageTag("ru"))

/** Заголовок дня: сегодня, завтра и вчера — словами, любой другой — день недели и дата с заглавной. */
private fun dayTitle(d: LocalDate, today: LocalDate): String = when (d) {
    // `when` tests in order, so today wins before the tomorrow and yesterday branches; only dates
    // further away use the weekday format.
    today -> "Ваш день · сегодня"
    today.plusDays(1) -> "Завтра, ${d.format(DAY_MONTH)}"
    today.minusDays(1) -> "Вчера, ${d.format(DAY_MONTH)}"
    else -> d.format(WEEKDAY_DATE).replaceFirstChar { it.uppercase() }
}

/** Краткая строка окна в ленте: как оно звучит для мотивации и для взгляда. */
private fun dayWords(form: MindForm, color: Int): String {
    // Each side contributes a phrase only for OWN or AWAY. Example: OWN motivation with NONE view
    // gives "ваши часы"; NONE on both sides falls through to "ровные часы".
    val mind = when (Pull.of(color, form.motivation)) {
        Pull.OWN -> "ваши часы"
        Pull.AWAY -> "легко уйти от своего"
        Pull.NONE -> null
    }
    val look = when (Pull.of(color, form.view)) {
        Pull.OWN -> "взгляд ясный"
        Pull.AWAY -> "взгляд отвлекается"
        Pull.NONE -> null
    }
    return listOfNotNull(mind, look).joinToString(" · ").ifEmpty { "ровные часы" }
}

/**
 * Long form of the motivation verdict, shown under the window title.
 */
private fun mindWords(p: Pull): String = when (p) {
    Pull.OWN -> "звучит своим — ваши часы"
    Pull.AWAY -> "легко уходит от своего"
    Pull.NONE -> "идёт своим ходом"
}

/**
 * Long form of the view verdict.
 */
private fun viewWords(p: Pull): String = when (p) {
    Pull.OWN -> "видит своё, ясно"
    Pull.AWAY -> "легко отвлекается на чужое"
    Pull.NONE -> "как обычно"
}

private val TIME = DateTimeFormatter.ofPattern("HH:mm")
/**
 * Day and two-digit month without year, used whenever a date is neither today nor tomorrow.
 */
private val DATE = DateTimeFormatter.ofPattern("d.MM")
private fun span(w: SkyWindow): String {
    val z = ZoneId.systemDefault()
    val a = w.from.atZone(z); val b = w.to.atZone(z)
    // The date comes from the window's end. Example: 22:00–01:30 spanning midnight is labelled
    // with the later date.
    return "${a.format(TIME)} – ${b.format(TIME)}, ${day(b.toLocalDate())}"
}

private fun range(w: SkyWindow): String {
    val z = ZoneId.systemDefault()
    val a = w.from.atZone(z)
    // Unlike span, the date here comes from the window's start, followed by both clock times.
    return "${day(a.toLocalDate())} с ${a.format(TIME)} до ${w.to.atZone(z).format(TIME)}"
}

private fun moment(at: Instant): String {
    val z = at.atZone(ZoneId.systemDefault())
    // Clock time first, then the relative or numeric date of that instant.
    return "${z.format(TIME)} ${day(z.toLocalDate())}"
}

/** Дата словами: сегодня / завтра, иначе «д.ММ». */
private fun day(d: LocalDate): String {
    // Reads the real current date, not the `now` that WeatherTab may have received through `at`.
    val today = LocalDate.now()
    return when (d) {
        today -> "сегодня"
        today.plusDays(1) -> "завтра"
        else -> d.format(DATE)
    }
}

/** Карточка одной клетки ума: когда небо её зажигает и что эта клетка значит. */
@Composable
fun WeatherCell(chart: Chart, planet: Planet, at: Instant) {
    val form = remember(chart) { MindForm.of(chart) }
    // A planet with no MindCell renders nothing at all.
    val mc = MindCell.entries.firstOrNull { it.planet == planet } ?: return
    val reading = form.cell(mc)
    // Keyed on `at`; the pair is consumed below as the window that lights this cell and the next
    // one.
    val found = produceState<Pair<SkyWindow, SkyWindow>?>(null, at) {
        value = withContext(Dispatchers.Default) { weatherCellWindows(at, reading) }
    }.value
    if (found == null) {
        Text("Считаю небо…", color = Palette.textMuted, fontSize = 13.sp)
        return
    }
    val hit = found.first; val next = found.second
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(mc.title, color = Palette.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        // Only the start instants are compared, so equality of `from` alone decides which sentence
        // and heading appear.
        val inWindow = hit.from == next.from    // ближайшее окно клетки — текущее
        Text(
            if (inWindow) "Небо зажигает эту клетку ${range(hit)}."
            else "В эти часы небо её не трогает. Загорится ${range(next)}.",
            color = Palette.textMuted, fontSize = 13.sp, lineHeight = 18.sp,
        )
        // Extra heading only when the text refers to a future window, introducing the cell text
        // below.
        if (!inWindow)
            Text("Что будет, когда она загорится", color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // The cell's weather text comes first, with the generic cell description nested inside the
        // same block.
        WithQuestion(WeatherTexts.cell(mc)) {
            Text("Что это за клетка", Modifier.padding(top = 6.dp), color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            TextPart(null, MindTexts.cell(mc))
        }
    }
}
