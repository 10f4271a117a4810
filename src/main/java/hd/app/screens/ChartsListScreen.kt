/*
 * Lists saved charts across folder pages, with a search bar. A selection list of chart ids
 * switches the top bar to batch actions and hides the add button. Each row can open, toggle
 * selection, or open an action strip. A shared state holds the id of the one row whose strip is
 * open. Batch move and batch delete run through dialogs that send the selected ids as a copied set
 * and then clear the selection.
 */
package hd.app.screens

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Folder
import hd.app.data.Purchases
import hd.app.data.SavedChart
import hd.app.theme.Palette

/**
 * Вкладка «Мои карты»: поиск и страницы папок. Тап открывает карту, «⋮» — полоса
 * «Изменить / Удалить», долгое нажатие выбирает карты для переноса в папку или удаления.
 * Удаление карты с покупками предупреждает, что покупки пропадут вместе с ней.
 */
@Composable
fun ChartsListScreen(
    charts: List<SavedChart>,
    folders: List<Folder>,
    onChart: (SavedChart) -> Unit,
    onCreate: () -> Unit,
    onEdit: (SavedChart) -> Unit,
    onDelete: (SavedChart) -> Unit,
    onMenu: () -> Unit,
    onMove: (Set<String>, String?) -> Unit,
    onDeleteBulk: (Set<String>) -> Unit,
) {
    // The search text is passed to FolderPages, which filters the charts.
    var query by remember { mutableStateOf("") }
    // id карты, у которой открыта полоса действий; открыта не больше чем одна.
    val stripFor = remember { mutableStateOf<String?>(null) }
    // Непустой выбор — режим пакетных действий.
    val selected = remember { mutableStateListOf<String>() }
    // Shows the move-to-folder dialog while true.
    var moving by remember { mutableStateOf(false) }
    // Shows the batch-delete dialog while true.
    var deleting by remember { mutableStateOf(false) }
    // Adds or removes the chart's id. Removing the last id leaves selection mode.
    val toggle: (SavedChart) -> Unit = { c -> if (c.id in selected) selected.remove(c.id) else selected.add(c.id) }
    Column(Modifier.fillMaxSize()) {
        // With an empty selection this is the search bar. Otherwise the bar shows the count, and
        // its close icon clears the selection.
        if (selected.isEmpty()) SearchTopBar("Мои карты", onMenu, query) { query = it }
        else TopBar("Выбрано: ${selected.size}", NavIcon.CLOSE, { selected.clear() }, actions = {
            Row {
                // Opens the folder picker for the current selection.
                IconButton(onClick = { moving = true }) {
                    Icon(Icons.Default.CreateNewFolder, contentDescription = "В папку", tint = Palette.text)
                }
                // Opens the delete confirmation for the current selection.
                IconButton(onClick = { deleting = true }) {
                    Icon(Icons.Default.Delete, contentDescription = "Удалить", tint = Palette.text)
                }
            }
        })
        // The Box lets the add button overlay the list's bottom edge.
        Box(Modifier.fillMaxSize()) {
            // FolderPages gives each page its filtered list and the empty-state text shown when
            // that list is empty.
            FolderPages(charts, folders, query, "Карт пока нет. Нажмите «Добавить карту» внизу.") { list, none ->
                if (list.isEmpty()) Text(none, Modifier.padding(16.dp), color = Palette.textMuted, fontSize = 14.sp)
                else LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 96.dp)) {
                    // Rows are keyed by chart id. In selection mode a tap toggles selection
                    // instead of opening the chart.
                    items(list, key = { it.id }) { c ->
                        ChartRow(
                            c, c.id in selected, stripFor,
                            onOpen = if (selected.isEmpty()) onChart else toggle,
                            onLongPress = toggle, onEdit = onEdit, onDelete = onDelete,
                        )
                    }
                }
            }
            // The add button is shown only outside selection mode.
            if (selected.isEmpty()) BottomActions(Modifier.align(Alignment.BottomCenter)) {
                BottomAction("Добавить карту", Icons.Default.Add, onClick = onCreate)
            }
        }
    }
    // Folders are listed first, then "Без папки" with a null id. toSet copies the ids before
    // clear(), so onMove keeps the full set.
    if (moving) AlertDialog(
        onDismissRequest = { moving = false },
        title = { Text("Перенести в папку") },
        text = {
            Column {
                (folders.map { it.id to it.name } + (null to "Без папки")).forEach { (id, name) ->
                    TextButton(onClick = { onMove(selected.toSet(), id); selected.clear(); moving = false }) {
                        // Each choice is labelled with the folder's name.
                        Text(name, color = Palette.text)
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = { moving = false }) { Text("Отмена", color = Palette.text) } },
    )
    // The loss is worked out only while the delete dialog is open.
    if (deleting) {
        // Recomputed on each recomposition for the charts that are currently selected. Its items
        // are the per-chart lines from Purchases.lockOf, shown one per line.
        val loss = chartsLoss(charts.filter { it.id in selected })
        // The text slot is empty when no selected chart yields a loss line.
        AlertDialog(
            onDismissRequest = { deleting = false },
            title = { Text("Удалить выбранные карты: ${selected.size}?") },
            text = { if (loss.items.isNotEmpty()) Text(loss.items.joinToString("\n")) },
            confirmButton = {
                TextButton(onClick = { onDeleteBulk(selected.toSet()); selected.clear(); deleting = false }) {
                    // The confirm label comes from the loss, so it can differ when purchases or
                    // paid charts are involved.
                    DeleteLossLabel(loss)
                }
            },
            dismissButton = { TextButton(onClick = { deleting = false }) { Text("Отмена", color = Palette.text) } },
        )
    }
}

/** Что пропадёт при удалении карт: их покупки и подписки. */
internal fun chartsLoss(charts: List<SavedChart>): DeleteLoss = DeleteLoss(
    charts.mapNotNull { c -> Purchases.lockOf(c)?.let { "${c.name}: $it" } },
    purchases = charts.any { Purchases.paid(it) },
    paid = charts.any { Purchases.badge(it) != null },
)

/** Строка списка карт с полосой действий поверх неё. */
@Composable
private fun ChartRow(
    chart: SavedChart,
    checked: Boolean,
    stripFor: MutableState<String?>,
    onOpen: (SavedChart) -> Unit,
    onLongPress: (SavedChart) -> Unit,
    onEdit: (SavedChart) -> Unit,
    onDelete: (SavedChart) -> Unit,
) {
    // The Box lets the action strip cover the row exactly through matchParentSize.
    Box(Modifier.fillMaxWidth()) {
        // A tap and a long press each go through handler objects that also get the shared strip
        // state.
        Row(
            Modifier.fillMaxWidth().combinedClickable(
                onClick = ChartRowOpen(onOpen, chart, stripFor),
                onLongClick = ChartRowLongPress(onLongPress, chart, stripFor),
            ).padding(start = 16.dp, top = 10.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The type-coloured circle leads the row.
            ChartIcon(chart)
            // The name and its line take all the width left over by the icon and the trailing
            // control.
            Column(Modifier.weight(1f)) {
                // The name is shown in bold above the muted line.
                Text(chart.name, color = Palette.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                // The summary text and chartLine are joined with " · ", and null parts are
                // dropped.
                Text(listOfNotNull(chart.summary?.text, chartLine(chart)).joinToString(" · "), color = Palette.textMuted, fontSize = 13.sp)
            }
            // A checked row shows a tick instead of the menu button, so its strip cannot be opened
            // from there.
            if (checked) Text("✓", Modifier.padding(horizontal = 12.dp), color = Palette.text, fontSize = 18.sp)
            else IconButton(onClick = ChartRowPickStrip(chart, stripFor)) {
                // The button's icon is labelled for accessibility.
                Icon(Icons.Default.MoreVert, contentDescription = "Действия", tint = Palette.textMuted)
            }
        }
        // Computed for this row alone on each composition. It decides the delete label and the
        // hint, which is null when there are no loss lines.
        val loss = chartsLoss(listOf(chart))
        // The strip is visible only while the shared state holds this chart's id.
        RowStrip(
            visible = stripFor.value == chart.id, name = chart.name, edit = "Изменить",
            ask = if (loss.purchases) "Удалить вместе с покупками" else "Удалить",
            onEdit = ChartRowEdit(onEdit, chart), onDelete = ChartRowDelete(onDelete, chart), onClose = ChartRowCloseStrip(stripFor),
            modifier = Modifier.matchParentSize(), hint = loss.items.joinToString("; ").ifEmpty { null },
        )
    }
    // The 56 dp inset equals the 16 dp row padding plus the 28 dp icon and its 12 dp gap, so the
    // divider starts under the text.
    HorizontalDivider(Modifier.padding(start = 56.dp), color = Palette.outline)
}
