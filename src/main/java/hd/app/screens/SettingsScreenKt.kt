/*
 * Shows a folder-paged list of saved charts for choosing a close person, with a hint line and an
 * optional transient tip above it. Charts the current live close already fits end the screen at
 * once. Any other pick is held in state until the CloseConfirm dialog accepts it, and then
 * confirmClosePick commits it in a coroutine. The tip state is shared with that coroutine so it
 * can show and then clear a message.
 */
package hd.app.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.chart.CloseConfirm
import hd.app.data.Folder
import hd.app.data.MyChart
import hd.app.data.Purchases
import hd.app.data.SavedChart
import hd.app.theme.Palette
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Lets the user pick their close person from the saved charts, paged by folder. Charts the live close
 * already fits finish at once; any other choice is confirmed first. While the live close is locked,
 * only charts it fits can be picked.
 */
@Composable
fun ClosePickScreen(charts: List<SavedChart>, folders: List<Folder>, onDone: () -> Unit) {
    val me = MyChart.id
    val close = Purchases.liveClose
    // A null live close never locks; only an existing close that is not changeable does.
    val locked = close != null && !close.changeable
    val scope = rememberCoroutineScope()
    // A non-null value opens the confirmation dialog for that chart.
    var asking by remember { mutableStateOf<SavedChart?>(null) }
    // Kept as a MutableState object rather than a delegate so the suspend function can write it
    // after the dialog is gone.
    val tip = remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize()) {
        tip.value?.let {
            Text(
                it,
                Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp),
                color = Palette.design_0d7,
                fontSize = 13.sp,
                lineHeight = 18.sp
            )
        }
        // Being locked implies close is non-null, so the non-null assertion holds here.
        val hint = if (locked) {
            "Сменить близкого человека можно с " + day(close!!.changeFrom)
        } else {
            "Кто ваш близкий человек? Сменить его можно будет через 30 дней"
        }
        FolderPages(charts, folders, "", "Карт пока нет", hint) { list, empty ->
            PickRows(
                list,
                empty,
                { close != null && close.fits(it) },
                { it.id != me && (!locked || close != null && close.fits(it)) },
                onPick = { c ->
                    if (close != null && close.fits(c)) {
                        // Nothing is committed on this path.
                        onDone()
                    } else {
                        asking = c
                    }
                }
            )
        }
    }
    asking?.let { chart ->
        CloseConfirm(
            chart,
            {
                // Clearing it first dismisses the dialog before the commit runs.
                asking = null
                scope.launch { confirmClosePick(onDone, chart, tip) }
            },
            { asking = null }
        )
    }
}

/** Applies the confirmed pick, then shows a short-lived tip. */
private suspend fun confirmClosePick(onDone: () -> Unit, c: SavedChart, tip: MutableState<String?>) {
    onDone()
    // Commits the pick, then rebuilds saved, copies published from app state and resets MyChart,
    // in that order.
    MyChart.commitCloseForCurrentSeed(c)
    MyChart.saved = MyChart.inventArchive()
    MyChart.published = AppState.state.value.published
    MyChart.reset()
    tip.value = "Изменения приняты ✨"
    // The tip stays for 2500 ms, then is removed.
    delay(2500)
    tip.value = null
}
