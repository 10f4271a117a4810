/*
 * Lays out the app's main screen: a full-size column with a weighted box on top and, below it, the
 * quick bar, shown only when there are quick entries. The box stacks a transparent Scaffold,
 * holding the snackbar host and the scaffold body, under the page host that draws the page stack.
 * On every recomposition the box works out which chart-bound content is visible from the stack's
 * animated entries and reports it to Purchases.show. Each builder, AppScaffoldBody and PageBody,
 * first receives the shared lists and states and is then called with the padding or the page.
 */
package hd.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import hd.app.chart.GateRequest
import hd.app.chart.cellTitle
import hd.app.chart.gateTitle
import hd.app.chart.linkTitle
import hd.app.chart.nodesTitle
import hd.app.chart.sunEarthTitle
import hd.app.data.Folder
import hd.app.data.Purchases
import hd.app.data.SavedChart
import hd.app.data.Shown
import hd.app.screens.AboutPage
import hd.app.screens.HomeTarget
import hd.app.screens.PageHost
import hd.app.screens.PageStack
import hd.app.screens.Quick
import hd.app.screens.QuickBar
import hd.app.screens.compositeTitle
import hd.app.theme.Palette
import hd.engine.Side

import kotlinx.coroutines.CoroutineScope

/** The app's main layout: the scaffold and the page host above the
 *  quick bar. */
@Composable
internal fun AppContent(
    quicks: List<Quick>,
    activeQuick: Quick?,
    space: Boolean,
    mine: SavedChart?,
    pages: PageStack<Page>,
    top: Page?,
    shownPage: Page?,
    close: SavedChart?,
    charts: SnapshotStateList<SavedChart>,
    snackbar: SnackbarHostState,
    open: List<Page>,
    openMenu: () -> Unit,
    openGate: (GateRequest) -> Unit,
    scope: CoroutineScope,
    sharing: Sharing,
    folders: SnapshotStateList<Folder>,
    tabState: MutableState<Tab>,
    homeBranchState: MutableState<String?>,
    goalState: MutableState<HomeTarget?>,
    nowTabState: MutableState<Int>,
    justAddedState: MutableState<SavedChart?>,
    aboutPageState: MutableState<AboutPage>,
) {
    Column(Modifier.fillMaxSize().background(Palette.background)) {
        // weight(1f) gives this box all the height the quick bar leaves, so the bar keeps its own
        // height at the bottom.
        Box(Modifier.weight(1f)) {
            // The transparent container lets the column's palette background show through behind
            // the scaffold body.
            Scaffold(
                snackbarHost = { AppSnackbar(snackbar) },
                containerColor = Color.Transparent,
            ) { padding ->
                AppScaffoldBody(
                    mine = mine,
                    charts = charts,
                    open = open,
                    close = close,
                    openMenu = openMenu,
                    pages = pages,
                    openGate = openGate,
                    scope = scope,
                    sharing = sharing,
                    folders = folders,
                    tabState = tabState,
                    homeBranchState = homeBranchState,
                    goalState = goalState,
                    snackbar = snackbar,
                    nowTabState = nowTabState,
                    justAddedState = justAddedState,
                    aboutPageState = aboutPageState,
                )(padding)
            }
            // Only pages that are entering or already live count as visible.
            val visible = pages.entries.filter {
                // A page that is animating out still has currentState true, so it counts as
                // visible until its exit finishes.
                it.state.targetState || it.state.currentState
            }.map { it.page }
            // shownOf works on visible pages only; when it yields null, the fallback below is used
            // instead.
            val shown = shownOf(visible)
                // Nothing chart-bound on screen: fall back to the chart
                // Purchases picks from the saved ones.
                ?: Purchases.me(charts)?.let { Shown.Chart(it) }
            // This runs on every recomposition of the box, so Purchases gets the latest value,
            // which can be null when neither source yields one.
            Purchases.show(shown)
            // The when is used as a value with no else branch, so each new Page subtype needs its
            // own title branch here or the code stops compiling.
            val titleOf = { page: Page ->
                when (page) {
                    is Page.Gate -> gateTitle(page.request.gate)
                    is Page.Cell -> when {
                        // Order matters: a cell request with center set gets this title even if
                        // nodes, sunEarth, link or story is also set, and the first true flag
                        // wins.
                        page.request.center != null -> "Карта ложного я"
                        // A request without a side is titled as the PERSONALITY side.
                        page.request.nodes -> nodesTitle(page.request.side ?: Side.PERSONALITY)
                        page.request.sunEarth -> sunEarthTitle(page.request.side ?: Side.PERSONALITY)
                        page.request.link -> linkTitle(page.request.side ?: Side.PERSONALITY)
                        page.request.story -> "Сюжетная линия"
                        else -> cellTitle(page.request) ?: gateTitle(page.request.gate)
                    }
                    is Page.Edit ->
                        if (page.chart == null) "Новая карта" else "Изменить карту"
                    is Page.Open -> page.chart.name
                    is Page.Composite -> compositeTitle(page.a, page.b)
                    is Page.Now -> "Текущая погода"
                    is Page.PickClose -> "Близкий человек"
                    is Page.Subscribe -> "Подписка"
                    is Page.BuyPdf -> "Расшифровка в PDF"
                    is Page.PickPerson -> "Человек рядом"
                    is Page.Dream -> "Карта сна · ${page.chart.name}"
                    is Page.Cycles -> "Жизненные циклы"
                    is Page.Penta -> "Группы"
                    is Page.FolderName ->
                        if (page.folder == null) "Новая папка" else "Переименовать папку"
                }
            }
            // PageHost gets titleOf together with a builder that renders each page through
            // PageBody.
            PageHost(pages, titleOf) { page ->
                PageBody(
                    openGate = openGate,
                    folders = folders,
                    scope = scope,
                    pages = pages,
                    sharing = sharing,
                    charts = charts,
                    justAdded = justAddedState,
                    snackbar = snackbar,
                    tab = tabState,
                )(page)
            }
        }
        // The quick bar shows only when there are quick entries.
        if (quicks.isNotEmpty()) {
            // The action is rebuilt only when one of these six values changes. tabState and
            // homeBranchState are passed as the same state holders each time, so they are not
            // keys.
            val onQuickPick = remember(mine, pages, activeQuick, top, shownPage, close) {
                OpenQuickAction(mine, pages, activeQuick, top, shownPage, close,
                    tabState, homeBranchState)
            }
            // QuickBar uses the remembered action as its pick callback.
            QuickBar(quicks, activeQuick, space, onQuickPick)
        }
    }
}
