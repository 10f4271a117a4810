/*
 * Shows two charts as a pair: one combined bodygraph page, then one tab for each topic. Each chart
 * is computed once from its birth moment. Both are wrapped in a `CompositeView` that is rebuilt
 * whenever the on-screen mode switch changes `pairMode`. The pager always holds all the titles.
 * Which composable fills a page depends on its index and on whether the account is unlocked. The
 * summary tab scrolls the same pager to the tab that expands a topic.
 */
package hd.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import hd.app.chart.CompositeLayout
import hd.app.chart.GateRequest
import hd.app.chart.PairCentersTab
import hd.app.chart.PairChannelsTab
import hd.app.chart.PairDefinitionTab
import hd.app.chart.PairFixings
import hd.app.chart.PairNodesTab
import hd.app.chart.PairOffer
import hd.app.chart.PairProfileTab
import hd.app.chart.PairRhyme
import hd.app.chart.PairSummaryTab
import hd.app.chart.PairTransitTab
import hd.app.chart.PairTypeTab
import hd.app.chart.PairVariablesTab
import hd.app.chart.SharePill
import hd.app.chart.SummaryTarget
import hd.app.chart.TocPage
import hd.app.data.Account
import hd.app.data.ChartView
import hd.app.data.CompositeView
import hd.app.data.Engine
import hd.app.data.PairMode
import hd.app.data.SavedChart
import hd.app.theme.Sizes
import kotlinx.coroutines.launch

/** Вкладки пары; «Карта» и «Сводка» открыты всем, остальные — с подпиской. Индекс 2 — транзиты. */
val COMPOSITE_TITLES = listOf(
    "Карта", "Сводка", "Транзиты", "Тип и авторитет", "Профиль", "Центры",
    "Фиксации", "Узлы", "Каналы", "Связь", "Переменные",
)

/** Вкладка пары, на которой раскрывается раздел сводки. */
internal val SUMMARY_PAGES = mapOf(
    SummaryTarget.TYPE to 3, SummaryTarget.AUTHORITY to 3, SummaryTarget.PROFILE to 4,
    SummaryTarget.CENTERS to 5, SummaryTarget.FIXINGS to 6, SummaryTarget.NODES to 7,
    SummaryTarget.DEFINITION to 8, SummaryTarget.CHANNELS to 8, SummaryTarget.VARIABLES to 10,
)

/** Заголовок пары: «Анна + Борис». */
fun compositeTitle(a: SavedChart, b: SavedChart): String = "${a.name} + ${b.name}"

/** Положение вкладки [page] среди показанных [pages]; не показанная — первая. */
internal fun compositeScreenAt(pages: List<Int>, page: Int): Int = pages.indexOf(page).coerceAtLeast(0)

/**
 * Экран пары [a] и [b]: на первой вкладке — общий бодиграф с «Поделиться», дальше вкладки
 * [COMPOSITE_TITLES]. Без подписки после «Сводки» вместо разборов — предложение [PairOffer].
 * [mode] — вкладка, с которой экран открывается.
 */
@Composable
fun CompositeScreen(
    a: SavedChart,
    b: SavedChart,
    onShare: (CompositeView) -> Unit = {},
    mode: Int = 0,
    onOpenGate: (GateRequest) -> Unit = {},
) {
    // Keyed on the chart object, so the engine only recomputes when a different `a` is passed in.
    val first = remember(a) { ChartView(Engine.chart(a.moment.instant)) }
    val second = remember(b) { ChartView(Engine.chart(b.moment.instant)) }
    // Not keyed on `a` or `b`, so the chosen display mode stays when either chart changes while
    // the screen stays composed.
    var pairMode by remember { mutableStateOf(PairMode.BOTH) }
    // Rebuilt on each mode change. The share button therefore always sends the view that is on
    // screen.
    val view = remember(first, second, pairMode) { CompositeView(first, second, a.name, b.name, pairMode) }
    // Every tab is always present, so the page index is the same as the index into
    // `COMPOSITE_TITLES`.
    val pages = COMPOSITE_TITLES.indices.toList()
    // With every page present, a valid `mode` such as 2 opens the transit tab. An out-of-range
    // `mode` such as 15 makes `indexOf` return -1, which is raised to 0, the chart tab. The
    // initial page applies only when the state is first created.
    val pager = rememberPagerState(compositeScreenAt(pages, mode)) { pages.size }
    // Pager scrolling suspends, so summary taps need a coroutine scope that lives as long as this
    // screen.
    val scope = rememberCoroutineScope()
    val d1 = first.chart.definition
    val d2 = second.chart.definition
    // Each page is composed lazily by index, and `pages[i]` turns the pager position back into a
    // tab number.
    TabPager(pages.map { COMPOSITE_TITLES[it] }, state = pager) { i ->
        val page = pages[i]
        // The chart page scrolls on its own so that the bodygraph and the share button fit on
        // small screens.
        if (page == 0) Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Sizes.screenPadding)) {
            // The mode switch inside the layout writes `pairMode`, and that rebuilds `view` on the
            // next composition.
            CompositeLayout(
                view, Modifier.padding(top = 10.dp), nameA = a.name, nameB = b.name,
                onModeChange = { pairMode = it },
                onGate = { v, gate, line, planet, side -> onOpenGate(GateRequest(v, gate, line, planet, side)) },
            )
            Row(
                Modifier.fillMaxWidth().padding(top = 20.dp),
                horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top,
            ) { SharePill { onShare(view) } }
        } else TocPage(0.dp) {
            when {
                // A tap on a summary section hands its target to `scrollToSummary` in the screen
                // scope, together with the page list used to find the pager position.
                page == 1 -> PairSummaryTab(first.chart, second.chart, a.name, b.name) { t ->
                    scope.launch { scrollToSummary(pager, t, pages) }
                }
                // This branch comes after the summary check and before the others. That keeps
                // pages 0 and 1 open to everyone, while every page from 2 onward shows the offer
                // when the account is locked.
                !Account.unlocked -> PairOffer(first, second, a.name, b.name, a to b)
                page == 2 -> PairTransitTab(d1, d2, a.name, b.name)
                page == 3 -> PairTypeTab(d1, d2, a.name, b.name)
                page == 4 -> PairProfileTab(first.chart.profile, second.chart.profile, a.name, b.name, a.date, b.date)
                page == 5 -> PairCentersTab(d1, d2, a.name, b.name)
                page == 6 -> PairFixings(d1, d2, a.name, b.name)
                page == 7 -> PairNodesTab(first.chart, second.chart, a.name, b.name)
                // Page 8 stacks two tabs. `SUMMARY_PAGES` sends both `DEFINITION` and `CHANNELS`
                // to this page.
                page == 8 -> {
                    PairDefinitionTab(d1, d2, a.name, b.name)
                    PairChannelsTab(d1, d2, a.name, b.name)
                }
                // Page 9, «Связь», has no entry in `SUMMARY_PAGES`, so the summary never scrolls
                // here.
                page == 9 -> PairRhyme(d1, d2, expanded = true)
                else -> PairVariablesTab(first, second, a.name, b.name)
            }
        }
    }
}
