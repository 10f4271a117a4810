/*
 * Two Compose screens for groups of three to five saved charts. The pick screen keeps a selection
 * list capped at the top of the size range, adds a newly created chart when there is room, and
 * offers the done action only while the count is in range. On done it passes a copy to the caller
 * and clears the selection. The group screen computes a chart per member, builds a penta view from
 * them, and pages between that view and the tabs of the current mode. The member selected on those
 * tabs can be left out of the penta.
 */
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import hd.app.chart.PentaLayout
import hd.app.chart.PentaMode
import hd.app.chart.PentaModeSwitch
import hd.app.chart.PentaPage
import hd.app.chart.SharePill
import hd.app.chart.TocPage
import hd.app.data.ChartView
import hd.app.data.Engine
import hd.app.data.Features
import hd.app.data.Folder
import hd.app.data.PentaProfile
import hd.app.data.PentaView
import hd.app.data.SavedChart
import hd.app.theme.Sizes

/**
 * Both ends are used: first sets the minimum for the hint and the done action, last caps how many
 * charts can be picked.
 */
private val PENTA_SIZE = 3..5
const val PENTA_TITLE = "Группы"
/** Флаг фичи: без него вкладки режима и переключатель режима скрыты. */
private val PENTA_READY: Boolean
  get() = Features.penta

/**
 * Экран выбора от трёх до пяти карт для группы. [onPicked] получает
 * выбранные карты, после чего выбор очищается.
 */
@Composable
fun PentaPickScreen(
  charts: List<SavedChart>,
  folders: List<Folder>,
  onMenu: () -> Unit,
  onNew: () -> Unit = {},
  added: SavedChart? = null,
  onAddedSeen: () -> Unit = {},
  onPicked: (List<SavedChart>) -> Unit
) {
  val picked = remember { mutableStateListOf<SavedChart>() }
  var query by remember { mutableStateOf("") }
  // добавленная карта сразу попадает в выбор, если в нём есть место
  LaunchedEffect(added) {
    // Checks for duplicates and free room, so with five already picked the new chart is not
    // selected.
    if (added != null && added !in picked && picked.size < PENTA_SIZE.last) picked.add(added)
    // Acknowledged even when the chart could not be added, so the caller can reset added. The
    // effect reruns only when added changes.
    if (added != null) onAddedSeen()
  }
  Column(Modifier.fillMaxSize()) {
    val hint = if (charts.size < PENTA_SIZE.first)
      "Для группы нужно хотя бы три карты. Нажмите «Добавить карту» внизу."
    else "Выберите от трёх до пяти карт"
    SearchTopBar(PENTA_TITLE, onMenu, query) { query = it }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
      // The second predicate keeps picked rows enabled at the cap, so they can still be
      // deselected.
      FolderPages(charts, folders, query, "Карт пока нет", hint) { list, empty ->
        PickRows(list, empty, { it in picked }, { it in picked || picked.size < PENTA_SIZE.last }) { c ->
          if (c in picked) picked.remove(c)
          else if (picked.size < PENTA_SIZE.last) picked.add(c)
        }
      }
      BottomActions(Modifier.align(Alignment.BottomCenter)) {
        BottomAction("Добавить карту", Icons.Default.Add, onClick = onNew)
        // With two picked there is no done action; with three to five it shows the count.
        if (picked.size in PENTA_SIZE) {
          // toList copies the selection first, so the clear below does not empty the list handed
          // to onPicked.
          BottomAction("Готово · ${picked.size}", onClick = {
            onPicked(picked.toList())
            picked.clear()
          })
        }
      }
    }
  }
}

/**
 * Экран группы: первая вкладка — пента с переключателем режима и кнопкой
 * «Поделиться», остальные вкладки берутся из текущего режима.
 *
 * В рабочем режиме при четырёх и более картах выбранный участник
 * исключается из пенты.
 */
@Composable
fun PentaScreen(
  charts: List<SavedChart>,
  onShare: (PentaView) -> Unit = {},
  onPair: (SavedChart, SavedChart) -> Unit = { _, _ -> },
  pool: List<SavedChart> = emptyList()
) {
  // Recomputed only when the member list changes.
  val views = remember(charts) { charts.map { ChartView(Engine.chart(it.moment.instant)) } }
  val candidates = remember(charts, pool) {
    // Candidates exclude the "famous" folder and anyone already in the group, matched by id.
    pool.filter { it.folder != "famous" && charts.none { c -> c.id == it.id } }
      .map { it.name to Engine.chart(it.moment.instant) }
  }
  var mode by remember { mutableStateOf(PentaMode.FAMILY) }
  // Index into charts; it resets to none whenever the member list changes.
  var leader by remember(charts) { mutableStateOf<Int?>(null) }
  // участник, исключаемый из пенты в рабочем режиме
  val apart = if (mode == PentaMode.WORK && charts.size >= 4) leader else null
  // Example: five charts, work mode, leader 2 gives a view of indices 0, 1, 3 and 4. With three
  // charts nobody is left out.
  val view = remember(views, mode, apart) {
    PentaView(views.filterIndexed { i, _ -> apart == null || i != apart },
      mode == PentaMode.WORK)
  }
  // Built from all members, including the one left out of the view.
  val profile = remember(views) { PentaProfile.of(views.map { it.chart }) }
  // With the flag off only the penta tab exists.
  val tabs = listOf("Пента") + if (PENTA_READY) mode.tabs else emptyList()
  TabPager(tabs) { page ->
    if (page == 0) Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())
      .padding(Sizes.screenPadding)) {
      if (PENTA_READY) {
        PentaModeSwitch(mode) { mode = it }
      }
      // имена участников без исключённого
      val names = charts.filterIndexed { i, _ -> apart == null || i != apart }
        .map { it.name }
      PentaLayout(view, names, Modifier.padding(top = 8.dp))
      Row(Modifier.fillMaxWidth().padding(top = 20.dp),
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
        SharePill { onShare(view) }
      }
    } else TocPage(0.dp) {
      // Index pairs are turned back into charts. A selection on a tab sets leader, which changes
      // who is left out of the penta.
      PentaPage(tabs[page], mode, profile, charts.map { it.name },
        { i, j -> onPair(charts[i], charts[j]) },
        others = candidates,
        selected = leader) { leader = it }
    }
  }
}
