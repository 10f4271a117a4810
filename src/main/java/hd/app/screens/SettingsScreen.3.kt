/*
 * Shows a picker over saved charts: a search field whose text filters the folder pages, and rows
 * that flag the chart whose id equals chosen and report taps through onPicked. When a self chart
 * is given and the account is unlocked, fractal marks for every chart are computed once in the
 * background, then shown under each row and handed to the scan actions.
 */
package hd.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import hd.app.data.Account
import hd.app.data.Folder
import hd.app.data.FractalMark
import hd.app.data.SavedChart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Выбор человека из сохранённых карт: поле поиска и страницы папок со строками выбора.
@Composable
fun PersonPickScreen(charts: List<SavedChart>, folders: List<Folder>, chosen: String?, self: SavedChart? = null, onPicked: (SavedChart) -> Unit) {
    // The query survives recomposition, and besides filtering it also gates the scan actions,
    // which appear only while it is blank.
    var query by remember { mutableStateOf("") }
    // Scan actions need both a self chart and an unlocked account, and this is re-read on every
    // recomposition.
    val scan = self != null && Account.unlocked
    // Фрактальные метки только в открытой версии: считаем их для всей папки в фоне.
    // Бесплатная версия список не трогает.
    val marks by produceState<Map<String, FractalMark>?>(null, key1 = self?.id, key2 = charts) {
        // Returning here leaves marks null, so footers stay empty and scanActions receives null.
        if (self == null || !Account.unlocked) return@produceState
        // The producer restarts when self's id or the charts list changes, cancelling any
        // unfinished computation, and marks stays null until the first result arrives.
        value = withContext(Dispatchers.Default) { fractalMarks(self, charts) }
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Строка поиска передаётся в страницы папок.
        OutlinedTextField(
            value = query, onValueChange = { query = it }, singleLine = true,
            placeholder = { Text("Поиск по имени или датам") }, leadingIcon = { Text("🔍") },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
        )
        // Страницы папок; выбранная карта отмечена, под картой — её фрактальная метка, если есть.
        FolderPages(charts, folders, query, "Карт пока нет",
            "Кто рядом с вами? Близкий человек отмечен в «Настройках»") { list, empty ->
            PickRows(list, empty, { it.id == chosen }, footer = { c ->
                marks?.get(c.id)?.let { fractalNote(it) }
            }, actions = if (scan && query.isBlank()) {
                { scanActions(list, onPicked, marks) }
            } else null, onPicked = onPicked)
        }
    }
}
