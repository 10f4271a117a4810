/*
 * Lets the user pick two saved charts to open as a pair. Taps and a newly added chart all go
 * through one toggle helper over a shared `picked` list: tapping a picked chart unpicks it, and
 * picking a second one hands both to `onOpenPair` and empties the list. The hint above the list
 * comes from the chart count and the current selection.
 */
package hd.app.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import hd.app.data.Folder
import hd.app.data.SavedChart

/**
 * Вкладка «Отношения»: выбор двух карт. Вторая выбранная карта сразу открывает пару через
 * [onOpenPair]; только что добавленная карта ([justAdded]) сразу попадает в выбор.
 */
@Composable
fun CompositePickScreen(
    charts: List<SavedChart>,
    folders: List<Folder>,
    onMenu: () -> Unit,
    onCreateFirst: () -> Unit = {},
    justAdded: SavedChart? = null,
    onAdded: () -> Unit = {},
    onOpenPair: (SavedChart, SavedChart) -> Unit,
) {
    // Survives recomposition but not leaving the screen; holds zero or one chart between pairs,
    // since a second pick empties it straight away.
    val picked = remember { mutableStateListOf<SavedChart>() }
    // Rebuilt only when `onOpenPair` changes. It always gets the same `picked` list, so a
    // selection carries over the rebuild.
    val pick = remember(onOpenPair) { CompositePickScreenPickRef(picked, onOpenPair) }
    var query by remember { mutableStateOf("") }
    // Runs again each time `justAdded` changes to a different value.
    LaunchedEffect(justAdded) {
        if (justAdded != null) {
            // The membership check matters because picking a chart that is already picked would
            // unpick it.
            if (justAdded !in picked) pick(justAdded)
            // Called for every non-null `justAdded`, including one that was already picked.
            onAdded()
        }
    }
    Column(Modifier.fillMaxSize()) {
        SearchTopBar("Отношения", onMenu, query) { query = it }
        // The chart count is checked first, so with one saved chart the "needs two charts" hint
        // shows even if that chart is picked.
        val hint = when {
            charts.size < 2 -> "Для пары нужны две карты. Нажмите «Добавить карту» внизу."
            picked.isEmpty() -> "Выберите две карты"
            else -> "Выберите вторую карту"
        }
        Box(Modifier.fillMaxSize()) {
            // Each folder page gets its own filtered list, but the checkmarks all read the one
            // `picked` list, so a selection made on one page shows on the others too.
            FolderPages(charts, folders, query, "Карт пока нет", hint) { list, empty ->
                PickRows(list, empty, { it in picked }, onPicked = pick)
            }
            BottomActions(Modifier.align(Alignment.BottomCenter)) {
                // This opens chart creation, not the first page.
                BottomAction("Добавить карту", Icons.Default.Add, onClick = onCreateFirst)
            }
        }
    }
}

/** Повторный выбор снимает карту; вторая карта открывает пару, и выбор очищается. */
internal fun compositePickScreenPick(
    picked: SnapshotStateList<SavedChart>,
    onPicked: (SavedChart, SavedChart) -> Unit,
    chart: SavedChart,
) {
    // `remove` returns true only if the chart was picked, so a repeat tap just unpicks it. For
    // example, A then A leaves the list empty.
    if (picked.remove(chart)) return
    picked.add(chart)
    // For A then B the call is `onPicked(A, B)`: the first pick is always the first argument.
    if (picked.size == 2) {
        onPicked(picked[0], picked[1])
        // Cleared after the callback, so the callback still sees both charts in the list.
        picked.clear()
    }
}
