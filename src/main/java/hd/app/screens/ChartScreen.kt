/*
 * Shows one chart as a tab pager. Page 0 is always the bodygraph with its mode buttons, and the
 * later tabs depend on the chosen mode. The engine chart, the visible-side state and a ChartView
 * built from both feed every tab. Changing mode rebuilds the pager under a key, and tabs call jump
 * to move to another tab. In normal mode, tabs outside the free set show a subscription pitch
 * until the account is unlocked.
 */
package hd.app.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import hd.app.ChartMap
import hd.app.chart.CAREER_TAB
import hd.app.chart.CHANNELS_TAB
import hd.app.chart.CROWD_TABS
import hd.app.chart.CareerPage
import hd.app.chart.CenterGroup
import hd.app.chart.CentersView
import hd.app.chart.ChannelsTab
import hd.app.chart.ChartLayout
import hd.app.chart.CrowdPage
import hd.app.chart.DefinitionTab
import hd.app.chart.FALSE_SELF_TAB
import hd.app.chart.FRACTAL_TAB
import hd.app.chart.FalseSelfTab
import hd.app.chart.FormTab
import hd.app.chart.FractalTab
import hd.app.chart.GROUP_MODE_TABS
import hd.app.chart.GateRequest
import hd.app.chart.GatesInChart
import hd.app.chart.GroupPage
import hd.app.chart.INTEGRITY_TAB
import hd.app.chart.INTIMACY_TABS
import hd.app.chart.IncarnationTab
import hd.app.chart.IntegrityTab
import hd.app.chart.IntimacyPage
import hd.app.chart.MIND_TAB
import hd.app.chart.MONEY_TABS
import hd.app.chart.MindTab
import hd.app.chart.MoneyPage
import hd.app.chart.MoonTab
import hd.app.chart.ORIENTATION_TAB
import hd.app.chart.OrientationTab
import hd.app.chart.PEOPLE_TAB
import hd.app.chart.PeopleTab
import hd.app.chart.PlainCenters
import hd.app.chart.ProfileTab
import hd.app.chart.QuarterTab
import hd.app.chart.ROAD_TAB
import hd.app.chart.ROLES_TAB
import hd.app.chart.RoadTab
import hd.app.chart.RolesTab
import hd.app.chart.StrategyTab
import hd.app.chart.SubscriptionPitch
import hd.app.chart.TocPage
import hd.app.chart.VOICES_TAB
import hd.app.chart.VariablesTab
import hd.app.chart.VoicesTab
import hd.app.chart.WATCH_TAB
import hd.app.chart.WEATHER_TAB
import hd.app.chart.WatchTab
import hd.app.chart.WeatherTab
import hd.app.data.Account
import hd.app.data.ChartView
import hd.app.data.Engine
import hd.app.data.Features
import hd.app.data.LifePhases
import hd.app.data.NodePhase
import hd.app.data.PeopleChoice
import hd.app.data.Quarter
import hd.app.data.SavedChart
import hd.app.data.SideMode
import hd.app.theme.Sizes
import hd.engine.Center
import hd.engine.Chart
import kotlinx.coroutines.launch

/** Вкладки разбора при обычном бодиграфе; деньги и близость — в конце. */
@Suppress("UNUSED_PARAMETER")
fun detailTitles(chart: Chart): List<String> = listOf(
    "Детали", "Тип и стратегия", "Профиль", "Центры", CHANNELS_TAB, "Переменные",
    "Инкарнационный крест", ROAD_TAB, "Луна", PEOPLE_TAB, FRACTAL_TAB,
) + MONEY_TABS + INTIMACY_TABS

/** Вкладки режима ориентации («Ум и тело»); роли — только с их флагом. */
fun orientationTabs(): List<String> = listOfNotNull(
    ORIENTATION_TAB, MIND_TAB, "Форма", FALSE_SELF_TAB, INTEGRITY_TAB, WEATHER_TAB, WATCH_TAB,
    ROLES_TAB.takeIf { Features.roles },
)

/**
 * Экран карты: первая вкладка — бодиграф ([ChartLayout]) с переключателями режимов
 * (ориентация, колесо, группа, толпа — по их флагам), дальше вкладки текущего режима.
 * В обычном режиме открыты [FREE_CHART_TABS], остальные — при [Account.unlocked].
 * [initialMode] и [initialTab] — режим и вкладка, с которых экран открывается.
 */
@Composable
fun ChartScreen(
    chart: SavedChart,
    onOpenGate: (GateRequest) -> Unit = {},
    onShare: (ChartView, String, String, ChartMap) -> Unit = { _, _, _, _ -> },
    initialTab: String? = null,
    onPickPartner: (String?) -> Unit = {},
    initialMode: ChartMode? = null,
) {
    // The chart is computed from the saved moment's instant and recomputed only when chart
    // changes.
    val engine = remember(chart) { Engine.chart(chart.moment.instant) }
    // The shown side is set from ChartLayout through onShownChange. Any change rebuilds the view
    // for every tab.
    var side by remember { mutableStateOf(SideMode.BOTH) }
    val view = remember(engine, side) { ChartView(engine, side) }
    // The mode starts from initialMode; null means the normal detail tabs.
    var mode by remember { mutableStateOf(initialMode) }
    // Set by the strategy tab before it jumps to channels, and passed on as openKey so that the
    // channels tab opens on that channel.
    var channelKey by remember { mutableStateOf<String?>(null) }
    // Tapping the active mode's button returns to normal mode, and tapping any other mode's button
    // switches to it.
    val toggle: (ChartMode) -> Unit = { m -> mode = if (mode == m) null else m }
    // "Карта" is always index 0. In wheel mode the first further tab's title comes from
    // Quarter.title for this chart.
    val tabs = listOf("Карта") + when (mode) {
        null -> detailTitles(engine)
        ChartMode.ORIENTATION -> orientationTabs()
        ChartMode.WHEEL -> listOf(Quarter.title(engine), VOICES_TAB)
        ChartMode.GROUP -> GROUP_MODE_TABS
        ChartMode.CROWD -> CROWD_TABS
    }
    // The scope is used to launch the animated page scroll in jump.
    val scope = rememberCoroutineScope()
    // Смена режима строит пейджер заново; заданная вкладка действует только в исходном режиме.
    key(mode) {
        // indexOf gives -1 for a missing title, which is coerced to 0, the map page. After a mode
        // change the pager always starts at 0, even if the user returns to initialMode.
        val pager = rememberPagerState(if (mode == initialMode) tabs.indexOf(initialTab).coerceAtLeast(0) else 0) { tabs.size }
        // Scrolls to the tab with the given title. An unknown title lands on page 0.
        val jump: (String) -> Unit = { t -> scope.launch { pager.animateScrollToPage(tabs.indexOf(t).coerceAtLeast(0)) } }
        TabPager(tabs, state = pager) { page ->
            val t = tabs[page]
            // Page 0 shows the bodygraph in every mode.
            if (page == 0) Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Sizes.screenPadding)) {
                // A mode's click handler is passed only when its feature flag is on. Group and
                // crowd are both gated by Features.group. Sharing sends the summary text, or an
                // empty string, and the map kind for the current mode.
                ChartLayout(
                    view, Modifier.padding(top = 10.dp),
                    onShownChange = { side = it },
                    onShare = { onShare(view, chart.name, chart.summary?.text ?: "", shareMap(mode)) },
                    orientationMode = mode == ChartMode.ORIENTATION,
                    onOrientationClick = if (Features.schemes) { { toggle(ChartMode.ORIENTATION) } } else null,
                    wheelMode = mode == ChartMode.WHEEL,
                    onWheelClick = if (Features.voices) { { toggle(ChartMode.WHEEL) } } else null,
                    groupMode = mode == ChartMode.GROUP,
                    onGroupClick = if (Features.group) { { toggle(ChartMode.GROUP) } } else null,
                    crowdMode = mode == ChartMode.CROWD,
                    onCrowdClick = if (Features.group) { { toggle(ChartMode.CROWD) } } else null,
                    onGate = { gate, line, planet, s -> onOpenGate(GateRequest(view, gate, line, planet, s)) },
                )
            } else TocPage(0.dp) {
                when (mode) {
                    // Normal mode checks the paywall before choosing the tab. Any title outside
                    // FREE_CHART_TABS shows the pitch while Account.unlocked is false.
                    null -> if (t !in FREE_CHART_TABS && !Account.unlocked) SubscriptionPitch(engine, chart) else when (t) {
                        "Детали" -> GatesInChart(view, onOpenGate, onRoad = { jump(ROAD_TAB) })
                        "Тип и стратегия" -> StrategyTab(engine, onChannel = { channelKey = it; jump(CHANNELS_TAB) })
                        "Профиль" -> ProfileTab(engine.profile, type = engine.type, view = view)
                        "Центры" -> {
                            // Rendered above the center lists, with the chart's type.
                            DefinitionTab(engine.definition, engine.type)
                            // Фазы крыши и узлов этого человека: сперва грубые, затем точные; без даты рождения — null.
                            val roof by produceState(LifePhases.rough(engine)?.current, engine) { value = LifePhases.rough(engine)?.current; LifePhases.exact(engine)?.let { value = it.current } }
                            // Both phases start from the rough value, then switch to the exact one
                            // if it exists. Either can stay null.
                            val node by produceState(NodePhase.rough(engine)?.current, engine) { value = NodePhase.rough(engine)?.current; NodePhase.exact(engine)?.let { value = it.current } }
                            // Rebuilt on each recomposition with the latest roof and node values.
                            val centers = CentersView(engine, roof, node)
                            // Every center lands in exactly one list: defined if the definition
                            // says so, open otherwise.
                            val (defined, open) = Center.entries.partition { engine.definition.isDefined(it) }
                            // У рефлектора определённых центров нет: все его центры идут одним списком.
                            if (defined.isEmpty()) PlainCenters(open, centers) else {
                                // Each group gets its own title and key string.
                                CenterGroup("Определённые центры", "centers-defined", defined, centers)
                                CenterGroup("Открытые центры", "centers-open", open, centers)
                            }
                        }
                        // openKey is whatever channel the strategy tab last chose, or null.
                        CHANNELS_TAB -> ChannelsTab(engine.definition, openKey = channelKey, type = engine.type)
                        "Переменные" -> VariablesTab(engine, chart)
                        "Инкарнационный крест" -> IncarnationTab(engine)
                        // The road tab can jump back to the profile tab.
                        ROAD_TAB -> RoadTab(view, onProfile = { jump("Профиль") })
                        "Луна" -> MoonTab(engine)
                        // Both people-related tabs take PeopleChoice for this chart's id.
                        PEOPLE_TAB -> PeopleTab(view, PeopleChoice.of(chart.id), me = chart.id, onOpen = { onPickPartner(chart.id) }, onGate = onOpenGate)
                        // Titles not matched above fall through: those in MONEY_TABS go to
                        // MoneyPage, and any other title goes to IntimacyPage.
                        FRACTAL_TAB -> FractalTab(view, PeopleChoice.of(chart.id), chart.id)
                        in MONEY_TABS -> MoneyPage(t, view)
                        else -> IntimacyPage(t, view)
                    }
                    // In orientation mode, any title not listed here, in practice the roles tab,
                    // goes to RolesTab.
                    ChartMode.ORIENTATION -> when (t) {
                        ORIENTATION_TAB -> OrientationTab(view)
                        // Several orientation tabs route taps to onOpenGate, each under its own
                        // parameter name.
                        MIND_TAB -> MindTab(view, onCellTap = onOpenGate)
                        "Форма" -> FormTab(view, onExplore = onOpenGate)
                        FALSE_SELF_TAB -> FalseSelfTab(view, onGate = onOpenGate)
                        INTEGRITY_TAB -> IntegrityTab(view, onGate = onOpenGate)
                        WEATHER_TAB -> WeatherTab(view, onGate = onOpenGate)
                        WATCH_TAB -> WatchTab(view)
                        else -> RolesTab(view)
                    }
                    // Any wheel tab other than voices is the quarter tab.
                    ChartMode.WHEEL -> if (t == VOICES_TAB) VoicesTab(view, chart) else QuarterTab(view, chart)
                    // Only the career tab gets its own page; other group titles go to GroupPage.
                    ChartMode.GROUP -> if (t == CAREER_TAB) CareerPage(t, view) else GroupPage(t, view)
                    // Every crowd tab is a CrowdPage for its title.
                    ChartMode.CROWD -> CrowdPage(t, view)
                }
            }
        }
    }
}

/** Какой вид карты уходит в «Поделиться» при данном режиме. */
private fun shareMap(mode: ChartMode?): ChartMap = when (mode) {
    // Each mode maps to its own share map, and normal mode maps to the body graph.
    null -> ChartMap.BODY
    ChartMode.ORIENTATION -> ChartMap.ORIENTATION
    ChartMode.WHEEL -> ChartMap.WHEEL
    ChartMode.GROUP -> ChartMap.GROUP
    ChartMode.CROWD -> ChartMap.CROWD
}
