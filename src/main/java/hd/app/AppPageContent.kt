/*
 * Renders the app shell's content: the screen for the selected tab, and the screen for each page
 * pushed onto the page stack. AppScaffoldBody reads and writes the shell's shared MutableState
 * (tab, home branch, pending home target, Now tab, just-added chart, About page) and pushes Page
 * values onto the PageStack. PageBody turns each of those Page values into its screen, and pops or
 * replaces pages when that screen finishes. The two classes share the same charts and folders
 * snapshot lists. Nearly every change to those lists is followed right away by Storage.save or
 * Storage.saveFolders, so the stored copy follows the in-memory one. Share actions on pages build
 * their text through the private helpers at the end, which format a view together with its page's
 * chart names.
 */
package hd.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.LaunchedEffect
import hd.app.chart.GateRequest
import hd.app.data.Binding
import hd.app.data.Folder
import hd.app.data.Purchases
import hd.app.data.SavedChart
import hd.app.data.Storage
import hd.app.data.summarized
import hd.app.screens.AboutPage
import hd.app.screens.AboutScreen
import hd.app.screens.AccountScreen
import hd.app.screens.ChartsListScreen
import hd.app.screens.CompositePickScreen
import hd.app.screens.FoldersScreen
import hd.app.screens.HomeOffer
import hd.app.screens.HomeScreen
import hd.app.screens.HomeSection
import hd.app.screens.HomeTarget
import hd.app.screens.NowScreen
import hd.app.screens.PageStack
import hd.app.screens.PentaPickScreen
import hd.app.screens.PickOneScreen
import hd.app.screens.PurchasesScreen
import hd.app.screens.SettingsScreen
import kotlinx.coroutines.CoroutineScope
import hd.app.chart.CellPage
import hd.app.chart.GatePage
import hd.app.data.CompositeView
import hd.app.data.DreamView
import hd.app.data.MyChart
import hd.app.data.PentaView
import hd.app.data.PeopleChoice
import hd.app.data.Telemetry
import hd.app.screens.BuyPdfScreen
import hd.app.screens.ChartEditScreen
import hd.app.screens.ChartScreen
import hd.app.screens.ClosePickScreen
import hd.app.screens.CompositeScreen
import hd.app.screens.CycleScreen
import hd.app.screens.DreamScreen
import hd.app.screens.FolderNameScreen
import hd.app.screens.PentaScreen
import hd.app.screens.PersonPickScreen
import hd.app.screens.SubscribeScreen
import hd.app.screens.compositeTitle
import hd.engine.CycleKind
import kotlinx.coroutines.launch

/**
 * AppScaffoldBody — центральная зона основной оболочки: экран текущей вкладки.
 * Класс с operator invoke, вызывается как `AppScaffoldBody(...)(padding)`. Общее состояние
 * оболочки передаётся явно; то, что обработчики вкладок меняют, приходит как MutableState.
 */
@Suppress("LongParameterList")
internal class AppScaffoldBody(
    private val mine: SavedChart?,
    private val charts: SnapshotStateList<SavedChart>,
    private val open: List<Page>,
    private val close: SavedChart?,
    private val openMenu: () -> Unit,
    private val pages: PageStack<Page>,
    private val openGate: (GateRequest) -> Unit,
    private val scope: CoroutineScope,
    private val sharing: Sharing,
    private val folders: SnapshotStateList<Folder>,
    private val tabState: MutableState<Tab>,
    private val homeBranchState: MutableState<String?>,
    private val goalState: MutableState<HomeTarget?>,
    private val snackbar: SnackbarHostState,
    private val nowTabState: MutableState<Int>,
    private val justAddedState: MutableState<SavedChart?>,
    private val aboutPageState: MutableState<AboutPage>,
) {
    /**
     * Called with the scaffold's inner padding, so the tab content sits inside the bars. Only the
     * branch for the current tab is composed; switching tabs leaves the old tab's composition and
     * its remembered lambdas.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // Delegated locals read and write the shared MutableState objects. An assignment such as
        // tab = Tab.CHARTS inside a callback updates the shell's state and triggers recomposition.
        // A lambda that captures one of these locals reads the current value when it runs, not the
        // value from when it was created.
        var tab by tabState
        var homeBranch by homeBranchState
        var goal by goalState
        var nowTab by nowTabState
        var justAdded by justAddedState
        var aboutPage by aboutPageState
        // These locals shadow the constructor properties with the same references. The lambdas
        // below therefore mutate the shared lists and page stack themselves, not copies.
        val mine = mine
        val charts = charts
        val open = open
        val close = close
        val openMenu = openMenu
        val pages = pages
        val openGate = openGate
        val sharing = sharing
        val folders = folders
        val snackbar = snackbar
        // Content is pinned to the top-start corner inside the padded area.
        Box(Modifier.padding(padding), contentAlignment = Alignment.TopStart) {
                    // One branch per Tab value. Callbacks either push a Page, which PageBody later
                    // renders over the tab, or change tab to swap the screen underneath.
                    when (tab) {
                        Tab.HOME -> {
                            // На главной акцент — «моя карта»; если её нет — первая не из известных.
                            val homeMine = mine ?: charts.firstOrNull { !Storage.isFamous(it) }
                            // With no home chart at all, subscribed is false and HomeScreen gets
                            // chart = null.
                            val subscribed = homeMine?.let { Purchases.subscribedFor(it) } ?: false
                            HomeScreen(
                                chart = homeMine,
                                close = close,
                                full = subscribed,
                                branchId = homeBranch,
                                onOpened = { homeBranch = it },
                                emptyState = open.isEmpty(),
                                onMenu = openMenu,
                                onNew = { pages.push(Page.Edit(null)) },
                                onChart = { if (homeMine != null) pages.push(Page.Open(homeMine)) },
                                onSection = remember { { sec ->
                                    // Новая задача — старая цель не живёт.
                                    goal = null
                                    // Each home section maps to exactly one tab; PAIRS opens the
                                    // composite picker and GROUPS opens the penta picker. goal is
                                    // cleared first so that a later pair pick, through
                                    // invokePairAction, starts at page 0 rather than at a page
                                    // left over from an earlier pill.
                                    tab = when (sec) {
                                        HomeSection.CHARTS -> Tab.CHARTS
                                        HomeSection.CYCLES -> Tab.CYCLES
                                        HomeSection.PAIRS -> Tab.COMPOSITE
                                        HomeSection.GROUPS -> Tab.PENTA
                                        HomeSection.DREAM -> Tab.DREAM
                                    }
                                } },
                                onOffer = remember(pages, homeMine) { { offer ->
                                    when (offer) {
                                        // homeMine may be null here, in which case the subscribe
                                        // page opens without a starting chart.
                                        HomeOffer.SUBSCRIBE -> pages.push(Page.Subscribe(homeMine))
                                        HomeOffer.CLOSE -> pages.push(Page.PickClose)
                                        // Purchases is a tab, not a stacked page, so this replaces
                                        // the home screen instead of covering it.
                                        HomeOffer.PURCHASES -> tab = Tab.PURCHASES
                                    }
                                } },
                                hidden = remember(pages) { { pages.covered } },
                                // Уточнение — в стек; для пары без собеседника цель запоминаем.
                                onPill = remember(homeMine, pages, close) { { t: HomeTarget ->
                                    if (homeMine != null) when (t) {
                                        is HomeTarget.Dream -> pages.push(Page.Dream(homeMine, page = t.page))
                                        is HomeTarget.Chart -> pages.push(Page.Open(homeMine, mode = t.mode, tab = t.tab))
                                        is HomeTarget.Now -> pages.push(Page.Now(t.tab))
                                        is HomeTarget.Cycles -> pages.push(Page.Cycles(homeMine, tab = t.tab))
                                        is HomeTarget.Pair ->
                                            if (close != null) pages.push(Page.Composite(homeMine, close, page = t.page))
                                            else {
                                                // Нужен собеседник — уходим к выбору пары.
                                                goal = t
                                                // goal keeps the Pair target while the user picks a
                                                // partner. When the pair is opened from the
                                                // composite tab, invokePairAction reads t.page from
                                                // it, so a pill for page 3 opens Composite(m, c,
                                                // page = 3). When homeMine is null, no pill does
                                                // anything.
                                                tab = Tab.COMPOSITE
                                            }
                                    }
                                } },
                            )
                        }
                        Tab.NOW -> {
                            // The chart shown is whatever Purchases.me picks from the current
                            // chart list. The share action is remembered per scope and sharing, so
                            // it is not rebuilt on each recomposition.
                            NowScreen(
                                onGate = openGate,
                                onShare = remember(scope, sharing) { ShareChartWithDefault(sharing, scope, snackbar) },
                                onMenu = openMenu,
                                chart = Purchases.me(charts),
                                initialTab = nowTab,
                            )
                            // Заданная вкладка действует один раз: после входа сбрасываем.
                            LaunchedEffect(Unit) { nowTab = 0 }
                        }
                        Tab.CHARTS -> {
                            // Every mutation callback changes charts in place and then saves the
                            // whole list. onMove rewrites only charts whose id is in the selected
                            // set, copying them with the new folder; a folder of null in that call
                            // takes them out of any folder.
                            ChartsListScreen(
                                charts = charts,
                                folders = folders,
                                onChart = { pages.push(Page.Open(it)) },
                                onCreate = { pages.push(Page.Edit(null)) },
                                // Редактирование — поверх списка.
                                onEdit = remember(pages) { { c -> pages.push(Page.Edit(c)) } },
                                onDelete = remember { { c -> charts.remove(c); Storage.save(charts) } },
                                onMenu = openMenu,
                                // Перенос выбранных карт в папку пакетно.
                                onMove = remember { { ids, folder -> charts.replaceAll { if (it.id in ids) it.copy(folder = folder) else it }; Storage.save(charts) } },
                                onDeleteBulk = remember { { ids -> charts.removeAll { it.id in ids }; Storage.save(charts) } },
                            )
                        }
                        Tab.COMPOSITE -> {
                            // justAdded is set by PageBody when a chart is created with
                            // AddThen.PAIR. The screen receives it and clears it through onAdded,
                            // so the new chart is handled once.
                            CompositePickScreen(
                                charts = charts,
                                folders = folders,
                                onMenu = openMenu,
                                // Пустой список → создать первую карту и сразу к паре.
                                onCreateFirst = remember(pages) { { pages.push(Page.Edit(null, then = AddThen.PAIR)) } },
                                justAdded = justAdded,
                                onAdded = { justAdded = null },
                                onOpenPair = remember(pages) { { m, c -> invokePairAction(pages, goal, m, c) } },
                            )
                        }
                        Tab.DREAM -> {
                            PickOneScreen(
                                title = "Карта сна",
                                charts = charts,
                                folders = folders,
                                onMenu = openMenu,
                                onNew = remember(pages) { { pages.push(Page.Edit(null, then = AddThen.DREAM)) } },
                                onPicked = { pages.push(Page.Dream(it)) },
                            )
                        }
                        Tab.SETTINGS -> {
                            SettingsScreen(
                                charts = charts,
                                onMenu = openMenu,
                                onPickClose = { pages.push(Page.PickClose) },
                                onNew = { pages.push(Page.Edit(null)) },
                            )
                        }
                        Tab.PURCHASES -> {
                            PurchasesScreen(
                                charts = charts,
                                onMenu = openMenu,
                                onOpen = { pages.push(Page.Open(it)) },
                                onPair = { m, c -> pages.push(Page.Composite(m, c)) },
                                onCycles = { pages.push(Page.Cycles(it)) },
                                onLogin = { tab = Tab.ACCOUNT },
                                onSubscribe = { pages.push(Page.Subscribe(null)) },
                                onRestore = { c -> if (charts.none { ch -> ch.id == c.id }) {
                                    // A restored chart is added only when no chart with the same
                                    // id exists, so restoring twice leaves one copy. It is
                                    // summarized and takes the owner for new charts before the
                                    // list is saved.
                                    charts += c.summarized().copy(owner = Binding.ownerForNew())
                                    Storage.save(charts)
                                } },
                            )
                        }
                        // onPolicy sets aboutPage before switching tab, so the About tab opens on
                        // the privacy page and not on whichever page it showed last.
                        Tab.ACCOUNT -> AccountScreen(
                            charts = charts,
                            onMenu = openMenu,
                            onPolicy = { aboutPage = AboutPage.PRIVACY; tab = Tab.ABOUT },
                            // The account block's «Тарифы и подписка» button.
                            onPlans = { tab = Tab.PURCHASES },
                        )
                        // The About screen shows whatever aboutPage currently holds.
                        Tab.ABOUT -> AboutScreen(onMenu = openMenu, page = aboutPage)
                        // The picked charts are sorted by id before the page is pushed, so the
                        // same group opens Page.Penta with the same order however it was tapped.
                        // Like the pair tab, this tab receives and clears justAdded after a GROUP
                        // creation.
                        Tab.PENTA -> {
                            PentaPickScreen(
                                charts = charts,
                                folders = folders,
                                onMenu = openMenu,
                                onNew = remember(pages) { { pages.push(Page.Edit(null, then = AddThen.GROUP)) } },
                                added = justAdded,
                                onAddedSeen = { justAdded = null },
                                onPicked = remember(pages) { { cs -> pages.push(Page.Penta(cs.sortedBy { it.id })) } },
                            )
                        }
                        // Same picker as the dream tab, but with its own title; creating from here
                        // returns to Cycles for the new chart.
                        Tab.CYCLES -> {
                            PickOneScreen(
                                title = "Жизненные циклы",
                                charts = charts,
                                folders = folders,
                                onMenu = openMenu,
                                onNew = remember(pages) { { pages.push(Page.Edit(null, then = AddThen.CYCLES)) } },
                                onPicked = { pages.push(Page.Cycles(it)) },
                            )
                        }
                        // Add and rename open Page.FolderName, null for a new folder. Changes and
                        // deletes are applied here directly.
                        Tab.FOLDERS -> {
                            FoldersScreen(
                                folders = folders,
                                onMenu = openMenu,
                                onChange = remember { { updated ->
                                    folders.clear(); folders += updated
                                    // The whole list is replaced by the updated one, so order and
                                    // content come entirely from the screen; then it is saved.
                                    Storage.saveFolders(folders)
                                } },
                                onDelete = remember { { f ->
                                    folders.remove(f); Storage.saveFolders(folders)
                                    // Карты удалённой папки остаются, но без папки.
                                    charts.replaceAll { if (it.folder == f.id) it.copy(folder = null) else it }
                                    // Folders are saved before charts. Each chart whose folder
                                    // matched the deleted id is copied with folder = null, and the
                                    // rest are unchanged.
                                    Storage.save(charts)
                                } },
                                onAdd = remember(pages) { { pages.push(Page.FolderName(null)) } },
                                onRename = remember(pages) { { f -> pages.push(Page.FolderName(f)) } },
                            )
                        }
            }
        }
    }
}

/**
 * Opens the composite for the chosen pair. The start page comes from the pending home target only
 * when it is a Pair; any other goal, or none, gives page 0. For example, goal Pair(page = 2)
 * pushes Composite(m, c, page = 2), while goal null pushes page 0. goal is left as it is here.
 */
private fun invokePairAction(pages: PageStack<Page>, goal: HomeTarget?, m: SavedChart, c: SavedChart) {
    val p = (goal as? HomeTarget.Pair)?.page ?: 0
    pages.push(Page.Composite(m, c, page = p))
}

/** Shows the screen for each page of the stack. */
internal class PageBody(
    private val openGate: (GateRequest) -> Unit,
    private val folders: SnapshotStateList<Folder>,
    private val scope: CoroutineScope,
    private val pages: PageStack<Page>,
    private val sharing: Sharing,
    private val charts: SnapshotStateList<SavedChart>,
    private val justAdded: MutableState<SavedChart?>,
    private val snackbar: SnackbarHostState,
    private val tab: MutableState<Tab>,
) : @Composable (Page) -> Unit {
    /**
     * Renders one stacked page; the stack host calls it for each Page. Callbacks close a page with
     * pop, swap it for another with replace, or stack more pages with push.
     */
    @Composable
    override fun invoke(p: Page) {
        // Dispatch over every Page subtype. Gate and Cell pages forward gate taps to openGate. In
        // PickPerson, the preselected person is the stored PeopleChoice for selfId. If none is
        // stored, it is MyChart.id when self is the partner, and MyChart.partner otherwise, so the
        // default is always the other person of the stored pair. In FolderName, a new folder is
        // dropped silently once folders.size reaches Folder.MAX, but the list is still saved and
        // the page popped.
        when (p) {
            is Page.Cell -> CellPage(p.request, openGate)
            is Page.Gate -> GatePage(p.request, openGate)
            is Page.Edit -> ChartEditScreen(
                existing = p.chart,
                folders = folders,
                onFileRename = { folder ->
                    val at = charts.indexOfFirst { it.id == p.chart?.id }
                    if (at >= 0) { charts[at] = charts[at].copy(name = folder); Storage.save(charts) }
                },
                onEntered = { raw ->
                    val fixed = raw.summarized()
                    // Editing keeps the chart's original owner; only a brand-new chart takes the current one.
                    val i = charts.indexOfFirst { it.id == fixed.id }
                    val base = fixed.copy(owner = if (i >= 0) charts[i].owner else Binding.ownerForNew())
                    if (i >= 0) charts[i] = base else charts.add(base)
                    Storage.save(charts)
                    // A chart counts as created only when it is first entered, not on later edits.
                    if (i < 0) {
                        // Runs only when no chart with the entered id existed, so each chart
                        // reports creation once; later edits of the same id send no events.
                        Telemetry.event("chart_created")
                        Telemetry.ads("Карта построена")
                    }
                    // An edited chart that already has locked content is handled in the background.
                    val regenerate = p.chart != null && Purchases.lockOf(base) != null
                    if (regenerate) scope.launch { saveChartInBackground(base) }
                    if (p.chart != null) {
                        // Editing an existing chart returns to the previous page. A new chart
                        // instead follows p.then, which records where creation started.
                        pages.pop()
                    } else when (p.then) {
                        // replace swaps the editor for the target page, so Back skips the editor
                        // and returns to where creation started.
                        AddThen.DREAM -> pages.replace(Page.Dream(base))
                        AddThen.CYCLES -> pages.replace(Page.Cycles(base))
                        // Pair and group pickers are tabs, so popping reveals them; they find the
                        // new chart in justAdded and clear it.
                        AddThen.PAIR, AddThen.GROUP -> { justAdded.value = base; pages.pop() }
                        // A plain new chart opens its chart page in place of the editor.
                        null -> pages.replace(Page.Open(base))
                    }
                },
            )
            is Page.Open -> ChartScreen(
                chart = p.chart,
                onOpenGate = openGate,
                onShare = ShareChartAction(sharing, scope, snackbar),
                initialTab = p.tab,
                onPickPartner = { selfId -> pages.push(Page.PickPerson(selfId)) },
                initialMode = p.mode,
            )
            is Page.Now -> NowScreen(
                onGate = openGate,
                onShare = ShareChartWithDefault(sharing, scope, snackbar),
                // The page frame draws the bar with «Назад», so the screen's own bar is off.
                onMenu = {},
                showTopBar = false,
                chart = Purchases.me(charts),
                tab = p.tab,
            )
            is Page.Composite -> CompositeScreen(
                p.a, p.b,
                onShare = { v -> say(scope, snackbar) { compositeText(sharing, v, p) } },
                // The transits flag always opens page 2.
                mode = if (p.transits) 2 else p.page,
                onOpenGate = openGate,
            )
            // Self is excluded from the candidates.
            is Page.PickPerson -> PersonPickScreen(
                charts = charts.filter { it.id != p.selfId },
                folders = folders,
                chosen = PeopleChoice.of(p.selfId)
                    ?: if (p.selfId != null && p.selfId == MyChart.partner) MyChart.id else MyChart.partner,
                self = charts.find { it.id == p.selfId },
                onPicked = { chosen ->
                    PeopleChoice.set(p.selfId, chosen.id)
                    pages.pop()
                },
            )
            is Page.Dream -> DreamScreen(
                saved = p.chart,
                decodable = Purchases.me(charts)?.id == p.chart.id,
                onShare = { v -> say(scope, snackbar) { dreamText(sharing, v, p) } },
                // The portals flag always opens page 4.
                page = if (p.portals) 4 else p.page,
            )
            is Page.Cycles -> {
                // watching is true only when this chart is the one Purchases.me selects from the
                // list. Then no return planet is passed and the close person comes from the list;
                // any other chart uses the solar return and no close person.
                val watching = Purchases.me(charts)?.id == p.chart.id
                // onModeChange writes the mode into the page's own shown state, so the page object
                // records the mode last shown.
                CycleScreen(
                    chart = p.chart,
                    returnPlanet = if (watching) null else CycleKind.SOLAR_RETURN,
                    watching = watching,
                    close = if (watching) Purchases.closeAmong(charts) else null,
                    onShare = { v -> say(scope, snackbar) { cycleText(sharing, v, p) } },
                    onModeChange = { mode -> p.shown.value = mode },
                    initialTab = p.tab,
                    onOpenGate = openGate,
                )
            }
            // Tapping a pair opens their composite.
            is Page.Penta -> PentaScreen(
                p.charts,
                { v -> say(scope, snackbar) { pentaText(sharing, v, p) } },
                { a, b -> pages.push(Page.Composite(a, b)) },
                charts,
            )
            // Renames an existing folder or adds a new one, up to 20 folders.
            is Page.FolderName -> FolderNameScreen(
                folder = p.folder,
                onDone = { given ->
                    val i = folders.indexOfFirst { it.id == p.folder?.id }
                    if (i >= 0) folders[i] = folders[i].copy(name = given)
                    else if (folders.size < Folder.MAX)
                        folders.add(Folder(Folder.newId(), given, Binding.ownerForNew()))
                    Storage.saveFolders(folders)
                    pages.pop()
                },
            )
            is Page.PickClose -> ClosePickScreen(
                charts = charts, folders = folders, onDone = { pages.pop() },
            )
            is Page.Subscribe -> SubscribeScreen(
                charts = charts,
                folders = folders,
                chart = p.start,
                onDone = {
                    // After buying, land on the account tab.
                    pages.pop()
                    tab.value = Tab.ACCOUNT
                },
                onNew = { pages.push(Page.Edit(null)) },
                onLogin = { pages.pop(); tab.value = Tab.ACCOUNT },
            )
            // After the purchase, land on the account tab.
            is Page.BuyPdf -> BuyPdfScreen(
                chart = p.chart,
                second = p.second,
                onDone = { pages.pop(); tab.value = Tab.ACCOUNT },
                onLogin = { pages.pop(); tab.value = Tab.ACCOUNT },
            )
        }
    }

}

/**
 * Each share helper takes a Page and casts it; each is called only from the branch for that
 * subtype, so the cast matches there. The pair title comes from compositeTitle of the two charts.
 */
private fun compositeText(sharing: Sharing, v: CompositeView, p: Page): String {
    val composite = p as Page.Composite
    return sharing.composite(v, compositeTitle(composite.a, composite.b), "Отношения")
}

/**
 * The dream share text is titled with the chart's name.
 */
private fun dreamText(sharing: Sharing, v: DreamView, p: Page): String =
    sharing.dream(v, (p as Page.Dream).chart.name, "Карта сна")

/**
 * Cycle views are shared through the composite formatter, with the view's secondName added to the
 * heading and false as the last argument.
 */
private fun cycleText(sharing: Sharing, v: CompositeView, p: Page): String =
    sharing.composite(v, (p as Page.Cycles).chart.name, "Жизненные циклы · ${v.secondName}", false)

/**
 * The group is passed both as a list of names and as one joined string; charts named A and B give
 * "A, B".
 */
private fun pentaText(sharing: Sharing, v: PentaView, p: Page): String {
    val penta = p as Page.Penta
    return sharing.penta(v, penta.charts.map { it.name }, "Группы", penta.charts.joinToString(", ") { it.name })
}
