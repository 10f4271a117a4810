/*
 * Shows the "Now" screen: a pager whose tab list depends on whether the user is subscribed, so the
 * weather tabs appear or disappear with `Purchases.subscribed`. The starting page comes from a tab
 * name, or from an index that is shifted when the weather tabs are missing. A deferred jump stored
 * in `WeatherLink.pending` is applied once and then cleared. The transit tab builds a moment from
 * a base time plus whole-day steps plus slider minutes, and computes a chart for each distinct
 * minute. Its date picker is overlaid just under the date row, placed from root coordinates
 * measured during layout.
 */
package hd.app.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize
import hd.app.WeatherLink
import hd.app.chart.ChartLayout
import hd.app.chart.GateRequest
import hd.app.chart.SeasonsTab
import hd.app.chart.SubscriptionPitch
import hd.app.chart.noRipple
import hd.app.data.Account
import hd.app.data.ChartView
import hd.app.data.Engine
import hd.app.data.Purchases
import hd.app.data.SavedChart
import hd.app.data.SideMode
import hd.app.theme.Palette
import hd.app.theme.Sizes
import hd.app.theme.centered
import hd.engine.Planet
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * Экран «Сейчас»: заголовок и вкладки из [nowTabs].
 */
@Composable
fun NowScreen(
    onGate: (GateRequest) -> Unit,
    onShare: (ChartView, String, String) -> Unit,
    onMenu: () -> Unit,
    openPicker: Boolean = false,
    /** Активная карта для вкладок «Влияние погоды на меня» и «Сезоны». */
    chart: SavedChart? = null,
    /** Индекс стартовой вкладки. */
    initialTab: Int = 0,
    /** Планета, которую раскрыть на вкладке «Фиксации планет». */
    openPlanet: Planet? = null,
    /** false — шапку рисует вызывающий экран. */
    showTopBar: Boolean = true,
    /** Стартовая вкладка по имени из [nowTabs]; важнее [initialTab]. */
    tab: String? = null,
) {
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // When `showTopBar` is false the column starts straight with the pager, and the caller
        // draws its own header above it.
        if (showTopBar) TopBar("Текущая погода", nav = NavIcon.MENU, onNav = onMenu)

        // The subscription flag is read again on every recomposition, so the tab list and the
        // `key` below follow any change to it.
        val weather = Purchases.subscribed
        val tabs = nowTabs(weather)

        // Набор вкладок зависит от подписки — пейджер пересоздаётся вместе с ним.
        key(weather) {
            // An unknown name gives -1 from indexOf, which becomes the first tab. Without a
            // subscription, the index is shifted down past the two removed weather tabs and kept
            // at 0 or above.
            val ready = if (tab != null) tabs.indexOf(tab).coerceAtLeast(0)
                        else if (weather) initialTab else (initialTab - if (initialTab > 2) 2 else 1).coerceAtLeast(0)
            // `initialPage` takes effect only when the state is created inside this `key`. Take
            // `initialTab` 4 without a subscription: 4 − 2 = 2, and in the four-tab list index 2
            // is "Фиксации планет", the same tab as index 4 in the full list. Index 3 maps to 1
            // ("Статистика"). Index 1 maps to 0 and index 2 maps to 1.
            val pagerState = rememberPagerState(initialPage = ready, pageCount = { tabs.size })

            // Отложенный переход по [WeatherLink]: только при подписке, после перехода сбрасывается.
            val opened = WeatherLink.opened
            // Restarts whenever `WeatherLink.opened` or the subscription changes. Without a
            // subscription it returns early and leaves `pending` in place, so the jump can still
            // happen after subscribing.
            LaunchedEffect(opened, weather) {
                val page = WeatherLink.pending ?: return@LaunchedEffect
                if (!weather) return@LaunchedEffect
                // A stored page past the end is clamped. With six tabs, a pending 9 scrolls to
                // index 5.
                pagerState.scrollToPage(page.coerceIn(0, tabs.lastIndex))
                // Cleared only after the scroll, so recompositions or later restarts do not jump
                // again until a new link is stored.
                WeatherLink.pending = null
            }

            // Pages are chosen by tab title rather than by index, so the same code works for both
            // list lengths. Any title not matched, which is "Движение медленных планет" in the
            // lists from `nowTabs`, goes to the slow-planets screen.
            TabPager(tabs, state = pagerState) { i ->
                when (tabs[i]) {
                    "Транзит" -> TransitTab(onGate, onShare, openPicker)
                    MY_WEATHER_TAB -> MyWeatherTab(chart)
                    SEASONS_TAB -> SeasonsWeatherTab(chart)
                    "Статистика" -> StatsTab()
                    "Фиксации планет" -> PlanetsContent(openPlanet)
                    else -> SlowPlanetsScreen()
                }
            }
        }
    }
}

/**
 * `nowTabs` and the title dispatch in `NowScreen` both use these constants. Changing one string
 * here changes both places together.
 */
const val MY_WEATHER_TAB = "Влияние погоды на меня"
const val SEASONS_TAB = "Сезоны"

/** Вкладки «Сейчас» по порядку; погодные — только при подписке. */
fun nowTabs(weather: Boolean): List<String> = listOfNotNull(
    "Транзит",
    if (weather) MY_WEATHER_TAB else null,
    if (weather) SEASONS_TAB else null,
    "Статистика",
    "Фиксации планет",
    "Движение медленных планет",
)

/** Вкладка «Сезоны» по активной карте. */
@Composable
fun SeasonsWeatherTab(chart: SavedChart?) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(Sizes.screenPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Ваши сезоны", color = Palette.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        // Branch order matters. A missing chart with a live purchase gets the restore hint before
        // the generic null branch can show the pitch.
        when {
            chart == null && Purchases.live != null ->
                Text(
                    "Здесь видно, когда в году небо неделями подряд включает ваши открытые центры. Карты, на которую оформлена подписка, нет на этом телефоне — верните её в «Моих покупках».",
                    modifier = Modifier.padding(top = 8.dp),
                    color = Palette.text, fontSize = 13.sp, lineHeight = 19.sp,
                )
            // No chart and no live purchase: the pitch is shown with no chart to preview.
            chart == null -> SubscriptionPitch(null, null)
            // Без разблокировки — предложение подписки по этой карте.
            !Account.unlocked -> remember(chart) { Engine.chart(chart.moment.instant) }
                .let { SubscriptionPitch(it, chart) }
            else -> {
                Text(
                    "По карте «${chart.name}»",
                    modifier = Modifier.padding(top = 2.dp, bottom = 12.dp),
                    color = Palette.textMuted, fontSize = 13.sp,
                )
                // Keyed on `chart`, so the natal calculation reruns only when a different saved
                // chart is passed in, not on every recomposition.
                val natal = remember(chart) { Engine.chart(chart.moment.instant) }
                SeasonsTab(natal)
            }
        }
    }
}

/** Вкладка «Влияние погоды на меня» по активной карте. */
@Composable
fun MyWeatherTab(chart: SavedChart?) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(Sizes.screenPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Влияние погоды на меня", color = Palette.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        // Same three-way choice as in `SeasonsWeatherTab`: restore hint, generic pitch, or a
        // locked pitch built from this chart's calculation.
        when {
            chart == null && Purchases.live != null ->
                Text(
                    "Здесь видно, как небо этой недели действует на вашу карту. Карты, на которую оформлена подписка, нет на этом телефоне — верните её в «Моих покупках».",
                    modifier = Modifier.padding(top = 8.dp),
                    color = Palette.text, fontSize = 13.sp, lineHeight = 19.sp,
                )
            chart == null -> SubscriptionPitch(null, null)
            !Account.unlocked -> remember(chart) { Engine.chart(chart.moment.instant) }
                .let { SubscriptionPitch(it, chart) }
            else -> {
                Text(
                    "По карте «${chart.name}»",
                    modifier = Modifier.padding(top = 2.dp, bottom = 12.dp),
                    color = Palette.textMuted, fontSize = 13.sp,
                )
                val natal = remember(chart) { Engine.chart(chart.moment.instant) }
                // Fully qualified because the private `TransitTab` in this file has the same name.
                // This call takes the natal chart, not the three callbacks.
                hd.app.chart.TransitTab(natal)
            }
        }
    }
}

/**
 * Keeps its own clock, day offset, slider minutes and optional pinned date, and combines them into
 * one moment. From that moment it builds a chart view, a date row that toggles the picker, day
 * arrows with a time slider, and the chart itself. Picking a date pins the base and zeroes both
 * offsets. "Сейчас" unpins and closes the picker.
 */
@Composable
private fun TransitTab(
    onGate: (GateRequest) -> Unit,
    onShare: (ChartView, String, String) -> Unit,
    openPicker: Boolean,
) {
    // Текущий момент времени — обновляется раз в секунду.
    val now = remember { mutableStateOf(Instant.now()) }
    // Whole days added to the base by the arrow buttons. It has no bounds and can go negative.
    val days = remember { mutableIntStateOf(0) }
    // Minutes added by the slider, in the range 0 to `DAY_MINUTES`.
    val minutes = remember { mutableStateOf(0f) }
    /** Принудительно выбранная дата; null — следовать за текущим временем. */
    val pinned = remember { mutableStateOf<Instant?>(null) }
    /** Открыт ли выбор даты. */
    val picking = remember { mutableStateOf(openPicker) }

    // Runs for as long as the tab stays in composition and is cancelled with it. It ticks even
    // while a date is pinned, but then `base` ignores `now`.
    LaunchedEffect(Unit) {
        while (true) {
            now.value = Instant.now()
            delay(1_000)
        }
    }

    val zone = ZoneId.systemDefault()
    // A pinned date replaces the live clock entirely. The offsets still apply on top of it.
    val base = pinned.value ?: now.value
    // Момент = базовое время + суточный шаг дня + смещение ползунком времени суток.
    val moment = base
        .plus(Duration.ofDays(days.intValue.toLong()))
        .plus(Duration.ofMinutes(minutes.value.toLong()))
    // Truncating to the minute makes the `remember(instant)` key change at most once a minute.
    // Ticks at 12:03:41 and 12:03:59 both give 12:03, so the chart is not rebuilt each second.
    val instant = moment.truncatedTo(ChronoUnit.MINUTES)

    // Карта на выбранный момент, с точностью до минуты.
    val chart = remember(instant) { Engine.chart(instant) }
    val mode = remember { mutableStateOf(SideMode.PERSONALITY) }
    // Rebuilt when the minute-level chart changes or the side mode is switched through
    // `onShownChange`.
    val view = remember(chart, mode.value) { ChartView(chart, mode.value) }
    // Uses the untruncated moment in the system zone. It feeds the date row, the share subtitle,
    // the UTC label and the picker's starting value.
    val shown = moment.atZone(zone)

    // Положение подложки и строки даты в корне окна — для размещения выбора даты.
    val rowTopLeft = remember { mutableStateOf(Offset.Zero) }
    val rowBounds = remember { mutableStateOf(Rect.Zero) }

    // Records the Box's own position in the root. It is subtracted from the row's root bounds to
    // turn them into an offset inside this Box.
    Box(
        Modifier.fillMaxSize().onGloballyPositioned { rowTopLeft.value = it.positionInRoot() },
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(Sizes.screenPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Column(
                Modifier.fillMaxWidth().wrapContentWidth(Alignment.CenterHorizontally)
                    .widthIn(max = Sizes.chartMax),
            ) {
                Row(
                    Modifier.fillMaxWidth()
                        .onGloballyPositioned {
                            // Keeps the date row's root rectangle, including its bottom edge, so
                            // the picker can start exactly under the row.
                            rowBounds.value = Rect(it.positionInRoot(), it.size.toSize())
                        }
                        .clickable { picking.value = !picking.value },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Дата и время в одну строку; стрелка показывает, открыт ли выбор даты.
                    val stamp = shown.format(Formats.dateTime)
                    Text(
                        stamp,
                        color = Palette.text,
                        style = centered.copy(fontSize = 13.sp, fontWeight = FontWeight.Medium),
                    )
                    Icon(
                        imageVector = if (picking.value) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                        contentDescription = if (picking.value) "Закрыть выбор даты" else "Выбрать дату",
                        modifier = Modifier.size(18.dp),
                        tint = Palette.textMuted,
                    )
                }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // The base time is unchanged. Only the offset moves, so with the live clock
                    // the shown day keeps ticking forward from the new position.
                    IconButton(onClick = { days.intValue -= 1 }) {
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "День назад")
                    }
                    TimeSlider(
                        value = minutes.value,
                        min = 0f,
                        max = DAY_MINUTES,
                        onChange = { minutes.value = it },
                        modifier = Modifier.weight(1f),
                    )
                    IconButton(onClick = { days.intValue += 1 }) {
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "День вперёд")
                    }
                }
            }

            // The share callback receives the current view and the formatted shown time as its
            // subtitle.
            ChartLayout(
                view = view,
                modifier = Modifier.padding(top = 4.dp),
                onShownChange = { mode.value = it },
                onShare = { onShare(view, "Карта момента", shown.format(Formats.dateTime)) },
                showSummary = false,
                // Тап по элементу карты открывает гейт.
                onGate = { gate, line, planet, side ->
                    onGate(GateRequest(view, gate, line, planet, side, sky = true))
                },
            )
        }

        // Выбор даты выезжает под строкой даты; смещение считается от подложки.
        val density = LocalDensity.current
        AnimatedVisibility(
            visible = picking.value,
            modifier = Modifier
                .offset {
                    // Example: the row's left is 16 px and its bottom 120 px in the root, and the
                    // Box's top-left is (0, 80). The offset is then (16, 40), which is directly
                    // under the row inside the Box. The width matches the row's width converted to
                    // dp.
                    IntOffset(
                        (rowBounds.value.left - rowTopLeft.value.x).roundToInt(),
                        (rowBounds.value.bottom - rowTopLeft.value.y).roundToInt(),
                    )
                }
                .width(with(density) { rowBounds.value.width.toDp() }),
            enter = expandVertically(tween(260, easing = SLIDE_EASING), expandFrom = Alignment.Top),
            exit = shrinkVertically(tween(200, easing = SLIDE_EASING), shrinkTowards = Alignment.Top),
        ) {
            // Pins the exact picked local time in the system zone and zeroes both offsets, so the
            // moment equals the picked time. The picker stays open for more scrolling.
            fun setMoment(picked: LocalDateTime) {
                pinned.value = picked.atZone(zone).toInstant()
                days.intValue = 0
                minutes.value = 0f
            }
            // Goes back to following the live clock with no offsets, and closes the picker.
            fun reset() {
                pinned.value = null
                days.intValue = 0
                minutes.value = 0f
                picking.value = false
            }
            Column(
                Modifier.fillMaxWidth()
                    .background(Palette.background)
                    // Пустой обработчик нажатий без ряби.
                    .noRipple { },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Shows the offset of the shown moment, which can differ from today's offset when
                // the picked date falls in another daylight-saving period.
                Text(
                    text = utcLabel(shown.offset),
                    modifier = Modifier.padding(top = 6.dp),
                    color = Palette.textMuted,
                    fontSize = 11.sp,
                )
                // Each wheel change pins the moment at once. Tapping the selected value pins it
                // and also closes the picker.
                DateWheels(
                    initial = shown.toLocalDateTime(),
                    onChange = ::setMoment,
                    modifier = Modifier.padding(top = 8.dp),
                    onTapSelected = { setMoment(it); picking.value = false },
                )
                TextButton(onClick = ::reset) { Text("Сейчас") }
                HorizontalDivider(color = Palette.outline)
            }
        }
    }
}

/** Подпись пояса: «UTC», «UTC+3» или «UTC+5:30». */
private fun utcLabel(offset: ZoneOffset): String {
    // Integer division turns the offset from seconds into whole minutes. For example, 19800 s
    // becomes 330.
    val min = offset.totalSeconds / 60
    if (min == 0) return "UTC"
    // Kotlin's `%` keeps the sign of `min`, so −330 gives hours −5 and m = −30. `abs` then prints
    // "UTC-5:30". With +330 the result is "UTC+5:30".
    val m = min % 60
    // `%+d` always prints a sign, so 180 minutes gives "UTC+3" and −240 gives "UTC-4".
    return if (m == 0) "UTC%+d".format(min / 60)
    else "UTC%+d:%02d".format(min / 60, kotlin.math.abs(m))
}

/** Минут в сутках — предел ползунка времени. */
const val DAY_MINUTES = 1440f
