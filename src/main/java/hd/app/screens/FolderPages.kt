package hd.app.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Folder
import hd.app.data.SavedChart
import hd.app.data.Storage
import hd.app.theme.Palette

/**
 * Карты по страницам: «Все» (без папки известных людей), затем по странице на каждую непустую папку.
 * [query] отбирает карты по имени или дате; [content] получает карты страницы и текст для
 * пустой страницы ([emptyText], при поиске — «Ничего не найдено»). [title] — подсказка сверху.
 */
@Composable
fun FolderPages(
    charts: List<SavedChart>,
    folders: List<Folder>,
    query: String,
    emptyText: String,
    title: String? = null,
    content: @Composable (List<SavedChart>, String) -> Unit,
) {
    val found = charts.filter { matches(it, query) }
    val pages = listOf<Folder?>(null) + folders.filter { f -> charts.any { it.folder == f.id } }
    val none = if (query.isBlank()) emptyText else "Ничего не найдено"
    Column {
        title?.let {
            Text(it, Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = Palette.textMuted, fontSize = 13.sp)
        }
        TabPager(pages.map { it?.name ?: "Все" }) { page ->
            val folder = pages[page]
            content(found.filter { if (folder == null) it.folder != Storage.FAMOUS_ID else it.folder == folder.id }, none)
        }
    }
}

/** Имя содержит запрос или дата рождения (в виде «5 янв 1990» или 05.01.1990) его содержит. */
internal fun matches(chart: SavedChart, query: String): Boolean {
    val q = query.trim()
    return q.isEmpty() || chart.name.contains(q, ignoreCase = true) ||
        chart.date.format(Formats.date).contains(q, ignoreCase = true) ||
        "%02d.%02d.%04d".format(chart.date.dayOfMonth, chart.date.monthValue, chart.date.year).contains(q)
}
