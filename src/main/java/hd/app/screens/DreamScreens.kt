package hd.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import hd.app.chart.DreamAreasTab
import hd.app.chart.DreamLayout
import hd.app.chart.DreamTypeTab
import hd.app.chart.PortalTab
import hd.app.chart.SharePill
import hd.app.chart.SubscriptionPitch
import hd.app.chart.TocPage
import hd.app.chart.WeakPointTab
import hd.app.data.Account
import hd.app.data.DreamView
import hd.app.data.Engine
import hd.app.data.Folder
import hd.app.data.SavedChart
import hd.app.theme.Sizes

/** Index of the portals page, the last of [DREAM_TABS]. */
const val DREAM_PORTALS_PAGE = 4

/** Tabs of the dream screen when unlocked; element 0 Карта is the free dream layout. */
val DREAM_TABS = listOf("Карта", "Тип", "Слабая точка", "Области сна", "Транзиты сна")

/**
 * Searchable picker over the saved charts, paged by folder. Picking hands the [SavedChart] to [onPicked];
 * the bottom action starts a new chart through [onNew].
 */
@Composable
fun PickOneScreen(
    title: String,
    charts: List<SavedChart>,
    folders: List<Folder>,
    onMenu: () -> Unit,
    onNew: () -> Unit,
    onPicked: (SavedChart) -> Unit,
) {
    var query by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize()) {
        SearchTopBar(title, onMenu, query) { query = it }
        // With no charts at all the hint points to the add button below.
        val emptyText = if (charts.isEmpty()) "Карт пока нет. Нажмите «Добавить карту» внизу."
            else "Выберите карту"
        Box(Modifier.fillMaxSize()) {
            FolderPages(charts, folders, query, "Карт пока нет", emptyText) { rows, none ->
                PickRows(rows, none, onPicked = onPicked)
            }
            // A single action: adding a new chart.
            BottomActions(Modifier.align(Alignment.BottomCenter)) {
                BottomAction("Добавить карту", Icons.Default.Add, onClick = onNew)
            }
        }
    }
}

/**
 * The dream chart screen for [saved].
 *
 *  - **Карта** — the free dream layout ([DreamLayout]) followed by the share pill, scrolling as a whole.
 *  - The remaining tabs render on a [TocPage]: [DreamTypeTab], [WeakPointTab], [DreamAreasTab] and [PortalTab],
 *    or the [SubscriptionPitch] while locked.
 *
 * The full tab set is offered only when [decodable] and [Account.unlocked]; a decodable but locked dream shows
 * Карта plus a single pitch tab, an undecodable one only Карта. [page] is clamped to the tabs offered.
 */
@Composable
fun DreamScreen(
    saved: SavedChart,
    decodable: Boolean = true,
    onShare: (DreamView) -> Unit = {},
    page: Int = 0,
) {
    // This is keyed on saved, so the engine runs again only when a different chart is passed in,
    // not on every recomposition.
    val dream = remember(saved) { Engine.dream(saved.moment.instant) }
    // Keyed on dream, so the view is rebuilt only when the dream itself is recomputed.
    val view = remember(dream) { DreamView(dream) }
    val dreamProfile = remember(saved) { Engine.chart(saved.moment.instant) }
    // Requiring decodable here means an unlocked account still gets only Карта for an undecodable
    // dream.
    val unlocked = decodable && Account.unlocked
    val tabs = when {
        unlocked -> DREAM_TABS
        decodable -> listOf("Карта", "Расшифровка карты сна")
        else -> listOf("Карта")
    }
    // Only the upper end is clamped. A locked but decodable dream has two tabs, so a request for
    // page 4 (DREAM_PORTALS_PAGE) opens tab 1, the pitch, and an undecodable dream always opens
    // tab 0.
    TabPager(tabs, initialPage = page.coerceAtMost(tabs.lastIndex)) { tab ->
        if (tab == 0) {
            // The scroll modifier comes before the padding, so the padding sits inside the
            // scrolled content and moves with it.
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Sizes.screenPadding)) {
                // The layout first, then the share pill centred below it, inside the scroll flow.
                DreamLayout(view, Modifier.padding(top = 10.dp))
                Row(
                    Modifier.fillMaxWidth().padding(top = 20.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top,
                ) { SharePill { onShare(view) } }
            }
        } else {
            TocPage(0.dp) {
                // While locked, every tab after Карта shows the pitch. With the locked tab list,
                // that means only tab 1.
                if (!unlocked) {
                    SubscriptionPitch(dreamProfile, saved)
                } else when (tab) {
                    // These indices follow the order of DREAM_TABS. Index 4, the portals page, and
                    // anything beyond it fall through to the else branch.
                    1 -> DreamTypeTab(dreamProfile.type, dream, dreamProfile.authority)
                    2 -> WeakPointTab(dreamProfile, dream)
                    3 -> DreamAreasTab(dream)
                    else -> PortalTab(
                        dream,
                        type = dreamProfile.type,
                        authority = dreamProfile.authority,
                        waking = dreamProfile,
                    )
                }
            }
        }
    }
}
