/*
 * Shows life cycles of one chart: the transit, the awakening, and every cycle kind that
 * `LifeCycles` enables. Each is drawn as a second chart over the natal one, with an analysis page
 * behind it. The chosen section, transit day and time, and display mode live in state. That state
 * is shared between the section header (`SectionContent`) and the pager below it. Nothing is drawn
 * until the cycles have been prepared and the current moment is known. The shown cycle is reported
 * through `onModeChange` as a purchase key, and the analysis page is gated on the account.
 */
package hd.app.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.chart.CompositeLayout
import hd.app.chart.CycleContext
import hd.app.chart.CycleTimeBlock
import hd.app.chart.GateRequest
import hd.app.chart.JupiterAnalysis
import hd.app.chart.LunarLink
import hd.app.chart.LunarLong
import hd.app.chart.LunarMine
import hd.app.chart.LunarSounds
import hd.app.chart.LunarWhere
import hd.app.chart.SharePill
import hd.app.chart.SubscriptionPitch
import hd.app.chart.TocPage
import hd.app.chart.yearsWord
import hd.app.data.Account
import hd.app.data.ChartView
import hd.app.data.CompositeView
import hd.app.data.Engine
import hd.app.data.LifeCycles
import hd.app.data.PairMode
import hd.app.data.Purchases
import hd.app.data.SavedChart
import hd.app.theme.Palette
import hd.app.theme.Sizes
import hd.engine.Chart
import hd.engine.CycleKind
import hd.engine.Julian
import java.time.Instant
import java.time.LocalTime
import java.time.Period
import java.time.ZoneId

/** Разделы циклов, доступные в этой сборке: транзит, пробуждение и циклы из [LifeCycles.KINDS]. */
internal fun cycleSections(): List<CycleSection> =
    CycleSection.entries.filter { it.kind == null || it.kind in LifeCycles.KINDS }

/** Вкладки циклов с признаком «открыто без подписки»: карты циклов открыты, анализы и пробуждение — нет. */
fun cycleTabs(): List<Pair<String, Boolean>> = cycleSections().flatMap { s ->
    listOfNotNull(s.title to (s != CycleSection.AWAKENING), s.analysis?.let { it to false })
}

/**
 * Жизненные циклы карты [chart]: вверху выбор раздела и даты, ниже — карта цикла поверх
 * натальной и её анализ. Раздел открывается по [initialTab], иначе по [returnPlanet]; показанный
 * цикл сообщается в [onModeChange] ключом покупки, по нему решается, открыт ли анализ.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
fun CycleScreen(
    chart: SavedChart,
    returnPlanet: CycleKind? = null,
    watching: Boolean = false,
    close: SavedChart? = null,
    onShare: (CompositeView) -> Unit = {},
    onModeChange: (String) -> Unit = {},
    initialTab: String? = null,
    onOpenGate: (GateRequest) -> Unit = {},
) {
    // Computed once per saved chart. It is also the key that restarts the preparation effect.
    val natal = remember(chart) { Engine.chart(chart.moment.instant) }
    var now by remember { mutableStateOf<Instant?>(null) }
    // `now` is set only after `prepareCycles` finishes. Because of that order, the screen stays
    // empty until the cycles exist. The awakening is stored after the screen appears.
    LaunchedEffect(natal) {
        prepareCycles(natal)
        now = Instant.now()
        storeAwakening(natal)
    }
    val sections = cycleSections()
    // The first rule that matches wins. A title or analysis name equal to `initialTab` goes first,
    // then a section whose kind is `returnPlanet`, then the first section.
    val start = sections.firstOrNull { initialTab != null && (it.title == initialTab || it.analysis == initialTab) }
        ?: sections.firstOrNull { returnPlanet != null && it.kind == returnPlanet } ?: sections.first()
    // `start` only seeds the state. A later change to `initialTab` or `returnPlanet` does not move
    // the selected section.
    val section = remember { mutableStateOf(start) }
    // Day offset from today that the transit date arrows change. 0 means today.
    val tDay = remember { mutableIntStateOf(0) }
    // Minutes since local midnight, starting at the current time. For example, 14:30 gives 870f.
    val tMinutes = remember { mutableStateOf(LocalTime.now().toSecondOfDay() / 60f) }
    var pairMode by remember { mutableStateOf(PairMode.BOTH) }
    val s = section.value
    // Null for sections without a cycle kind, such as the transit and the awakening.
    val pick = remember(natal, s) { s.kind?.let { CyclePick(natal, it) } }
    val cycle = pick?.cycle
    LaunchedEffect(s, cycle) {
        // Fires again whenever the section or its cycle changes. For example, the transit section
        // sends "transit", from its lowercased enum name.
        onModeChange(
            when {
                s == CycleSection.AWAKENING -> "awakening"
                cycle != null -> Purchases.cycleKey(cycle.kind, cycle.jd, chart.moment.instant)
                else -> s.name.lowercase()
            }
        )
    }
    // Пока циклы считаются, экран пуст: транзиту нужен текущий момент.
    val at = now ?: return
    // Built only when a cycle exists. The gate callbacks and the analysis page rely on it.
    val ctx = cycle?.let { CycleContext(it.kind, natal, it.chart, it.jd, LifeCycles.until(natal, it), chart) }
    Column(Modifier.fillMaxSize()) {
        // Gets the mutable section and transit time states, so changes made in the header
        // recompose the pager below.
        AnimatedVisibility(true) { SectionContent(pick, natal, section, at, tDay, tMinutes) }
        // Keyed on the section, so switching sections rebuilds the pager and its page position.
        key(s) {
            // Opens straight onto the analysis page only for the start section, when `initialTab`
            // named its analysis.
            TabPager(listOfNotNull(s.title, s.analysis), initialPage = if (s == start && initialTab == s.analysis) 1 else 0) { page ->
                val second = if (s == CycleSection.TRANSIT) Engine.chart(transitMoment(at, tDay.intValue, tMinutes.value)) else ctx?.cycle
                // The awakening has no chart page, so its first page falls through to the analysis
                // branch.
                if (page == 0 && s != CycleSection.AWAKENING) Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Sizes.screenPadding)
                ) {
                    // When a section has no cycle available, the chart page stays blank.
                    if (second != null) {
                        // The last flag is true only for the transit.
                        val view = CompositeView(ChartView(natal), ChartView(second), chart.name, s.title, pairMode, s == CycleSection.TRANSIT)
                        CompositeLayout(
                            view, Modifier.padding(top = 10.dp), nameA = chart.name, nameB = s.title,
                            onModeChange = { pairMode = it },
                            onGate = { v, gate, line, planet, side -> onOpenGate(GateRequest(v, gate, line, planet, side, cycle = ctx)) },
                        )
                        Row(
                            Modifier.fillMaxWidth().padding(top = 20.dp),
                            horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top,
                        ) { SharePill { onShare(view) } }
                    }
                } else TocPage(0.dp) {
                    when {
                        // Without a subscription, the pitch replaces every analysis page, the
                        // awakening included.
                        !Account.unlocked -> SubscriptionPitch(natal, chart)
                        s == CycleSection.AWAKENING -> AwakeningTab(natal)
                        // When there is no cycle context, the page stays empty.
                        ctx != null -> CycleAnalysisPage(ctx)
                    }
                }
            }
        }
    }
}

/** Разделы циклов строкой вкладок. */
@Composable
internal fun SectionIcons(selected: CycleSection, onSelect: (CycleSection) -> Unit) {
    val sections = cycleSections()
    // A selection that is not in the list gives index -1.
    TabStrip(sections.map { it.title }, sections.indexOf(selected)) { onSelect(sections[it]) }
}

/** Момент транзита: день [day] от сегодняшнего (по [now]) и [minutes] минут от его полуночи. */
internal fun transitMoment(now: Instant, day: Int, minutes: Float): Instant {
    // Uses the device time zone. Day boundaries follow the user's local calendar.
    val zone = ZoneId.systemDefault()
    // Minutes are truncated (870.9 becomes 870) and added after local midnight. For example, day 1
    // with minutes 870 gives tomorrow at 14:30.
    return now.atZone(zone).toLocalDate().plusDays(day.toLong()).atStartOfDay(zone)
        .plusMinutes(minutes.toLong()).toInstant()
}

/** Строка даты со стрелками назад и вперёд. */
@Composable
internal fun DateRow(text: AnnotatedString, onPrev: () -> Unit, onNext: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onPrev) { Icon(Icons.Default.ChevronLeft, contentDescription = "Раньше", tint = Palette.text) }
        Text(text, Modifier.weight(1f), color = Palette.text, fontSize = 15.sp, textAlign = TextAlign.Center)
        IconButton(onClick = onNext) { Icon(Icons.Default.ChevronRight, contentDescription = "Позже", tint = Palette.text) }
    }
}

/** Дата выбранного цикла (с возрастом, где он уместен); стрелки листают циклы. */
@Composable
internal fun PickDate(natal: Chart, pick: CyclePick) {
    // `c` is null when no cycle is available, and the text then says so.
    val c = pick.cycle
    val birth = natal.birthJd
    val text = if (c == null) "Нет данных" else buildString {
        append(Julian.toInstant(c.jd).atZone(ZoneId.systemDefault()).format(Formats.dateTime))
        // Full years at the cycle's moment, by the dates as shown: the birthday itself counts the new year.
        val day = { jd: Double -> Julian.toInstant(jd).atZone(ZoneId.systemDefault()).toLocalDate() }
        // Age is the whole years between the local dates. Birth on 5 Jan 1990 and a cycle on 5 Jan
        // 2020 give 30, one day earlier gives 29.
        if (LifeCycles.showsAge(c.kind) && birth != null) append(" · ${yearsWord(Period.between(day(birth), day(c.jd)).years)}")
    }
    // The arrows do nothing at the ends of the available cycles. Without chevrons, the date is
    // plain text.
    if (pick.chevrons) DateRow(
        AnnotatedString(text),
        onPrev = { if (pick.canBack) pick.step(-1) },
        onNext = { if (pick.canForward) pick.step(1) },
    ) else Text(text, Modifier.fillMaxWidth().padding(12.dp), color = Palette.text, fontSize = 15.sp, textAlign = TextAlign.Center)
}

/** Общий анализ цикла для видов без своего: Юпитер, Лунар без истории. */
@Composable
internal fun ColumnScope.CycleAnalysis(ctx: CycleContext) {
    // Jupiter gets its own analysis. The lunar return shows the time block followed by its five
    // lunar blocks in this order. Every other kind shows only the time block.
    when (ctx.kind) {
        CycleKind.JUPITER_RETURN -> JupiterAnalysis(ctx)
        CycleKind.LUNAR_RETURN -> {
            CycleTimeBlock(ctx)
            LunarWhere(ctx)
            LunarSounds(ctx)
            LunarMine(ctx)
            LunarLong(ctx)
            LunarLink(ctx)
        }
        else -> CycleTimeBlock(ctx)
    }
}
