/*
 * Edits a new or saved chart using local Compose state for the name, moment, city search, chosen
 * city, folder and a validation hint. Typing in the city field clears the chosen city, and a tap
 * on a search result sets it. Once a city is chosen, TimeNote resolves the wheel moment against
 * that city's zone and explains skipped or repeated local times. The save action validates first
 * and only then builds a SavedChart for onEntered. Renaming through the keyboard is a separate
 * path that calls onFileRename right away.
 */
package hd.app.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Cities
import hd.app.data.City
import hd.app.data.Folder
import hd.app.data.SavedChart
import hd.app.theme.Palette
import hd.app.theme.Sizes
import hd.engine.BirthTime
import hd.engine.TimeResolution
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Ввод или правка карты: имя, дата и время на колёсах, город из поиска, папка. Если в городе
 * такого местного времени не было (перевод часов вперёд) или оно было дважды (назад), под
 * колёсами сказано, какой момент взят. «Сохранить» без имени или без города не сохраняет, а
 * говорит, чего не хватает; иначе отдаёт карту в [onEntered]. Для существующей карты «Готово»
 * на клавиатуре в поле имени сразу переименовывает её через [onFileRename].
 */
@Composable
fun ChartEditScreen(
    existing: SavedChart?,
    folders: List<Folder>,
    onFileRename: (String) -> Unit,
    onEntered: (SavedChart) -> Unit,
) {
    // These states are remembered without keys. They take their starting values from existing only
    // once, and a different existing passed later does not reset them.
    var name by remember { mutableStateOf(existing?.name ?: "") }
    var moment by remember {
        // A new chart starts at noon on 1 January 1990.
        mutableStateOf(existing?.let { LocalDateTime.of(it.date, it.time) } ?: LocalDateTime.of(LocalDate.of(1990, 1, 1), LocalTime.NOON))
    }
    var city by remember { mutableStateOf(existing?.city) }
    // For a saved chart the query starts as its city's label and city is already set, so the
    // search list stays hidden until the user edits the field.
    var query by remember { mutableStateOf(existing?.city?.label ?: "") }
    var folder by remember { mutableStateOf(existing?.folder) }
    // Holds the current validation message. Any edit to the name or the city query sets it back to
    // null.
    var hint by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so prepareCities runs once on the IO dispatcher when the screen enters
    // composition.
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { prepareCities() } }
    Box(Modifier.fillMaxSize()) {
        // The 96 dp bottom padding lets the last fields scroll clear of the action bar that is
        // overlaid at the bottom of the Box.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Sizes.screenPadding).padding(bottom = 96.dp)) {
            // Done triggers a rename only for an existing chart with a non-blank name, and it
            // passes the trimmed name. It does not save the other fields.
            OutlinedTextField(
                value = name, onValueChange = { name = it; hint = null }, singleLine = true,
                label = { Text("Имя") }, modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { if (existing != null && name.isNotBlank()) onFileRename(name.trim()) }),
            )
            // The wheels edit one LocalDateTime, which is later split into date and time on save.
            Text("Дата и время рождения", Modifier.padding(top = 16.dp, bottom = 4.dp), color = Palette.textMuted, fontSize = 13.sp)
            DateWheels(moment, onChange = { moment = it })
            // Any keystroke drops the chosen city, so saving after editing the field needs a new
            // pick from the list. A pick sets both city and query to its label.
            OutlinedTextField(
                value = query, onValueChange = { query = it; city = null; hint = null }, singleLine = true,
                label = { Text("Город рождения") }, modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            )
            // Пока город не выбран, под полем — до шести подходящих.
            if (city == null) Cities.search(query).forEach { c ->
                Text(
                    c.label, Modifier.fillMaxWidth().clickable { city = c; query = c.label }.padding(vertical = 10.dp, horizontal = 4.dp),
                    color = Palette.text, fontSize = 15.sp,
                )
            }
            // Shown only once a city is picked, and it is re-resolved on every change of the
            // moment.
            city?.let { TimeNote(it, moment) }
            // The first chip stands for no folder (null). Because selection compares folder with
            // each chip's id, that chip is the selected one while folder is null.
            if (folders.isNotEmpty()) Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(top = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                (listOf<Folder?>(null) + folders).forEach { f ->
                    FilterChip(
                        selected = folder == f?.id, onClick = { folder = f?.id },
                        label = { Text(f?.name ?: "Без папки") }, modifier = Modifier.padding(end = 8.dp),
                    )
                }
            }
            // The hint appears at the end of the scrolling column, under the folder chips.
            hint?.let { Text(it, Modifier.padding(top = 12.dp), color = Palette.design, fontSize = 14.sp) }
        }
        // The action bar is aligned over the bottom of the screen, outside the scrolling column.
        BottomActions(Modifier.align(Alignment.BottomCenter)) {
            BottomAction("Сохранить") {
                // A local copy of the delegated city state, so the null check below can smart-cast
                // it.
                val at = city
                // The name is checked first. With both the name and the city missing, only
                // "Введите имя" is shown.
                hint = when {
                    name.isBlank() -> "Введите имя"
                    at == null -> "Выберите город из списка"
                    else -> null
                }
                // On success the existing id is kept, or a new one is made. The name is trimmed,
                // the moment is split into date and time, and summary and owner carry over from
                // existing or are null for a new chart.
                if (hint == null && at != null) onEntered(
                    SavedChart(
                        existing?.id ?: SavedChart.newId(), name.trim(), moment.toLocalDate(), moment.toLocalTime(), at,
                        folder, existing?.summary, existing?.owner,
                    )
                )
            }
        }
    }
}

/** Предупреждение о переводе часов: какого времени не было или какое было дважды. */
@Composable
private fun TimeNote(city: City, at: LocalDateTime) {
    // Resolves the local wall time in the city's zone into an offset and a resolution kind.
    val m = BirthTime.resolve(city.zone, at)
    val text = when (m.resolution) {
        // An exact local time needs no note, so the composable returns without drawing.
        TimeResolution.EXACT -> return
        // For a skipped time the note reports the offset of the moment the chart uses.
        TimeResolution.SKIPPED ->
            "В этом городе такого времени не было: часы переводили вперёд. Карта построена на момент перевода (${Formats.utc(m.offset)})."
        // The first occurrence is used. Each alternative adds ", второе — " with its offset before
        // the closing period.
        TimeResolution.AMBIGUOUS ->
            "Это время в этом городе было дважды: часы переводили назад. Карта построена по первому (${Formats.utc(m.offset)})" +
                m.alternatives.joinToString("") { ", второе — ${Formats.utc(it.offset)}" } + "."
    }
    // The note sits 8 dp below the city field, in muted 13 sp text.
    Text(text, Modifier.padding(top = 8.dp), color = Palette.textMuted, fontSize = 13.sp)
}
