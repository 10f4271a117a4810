/*
 * Draws a selectable list of charts shared by picking screens. Callers supply predicates for
 * checked, enabled and an extra note per chart, and a tap callback. A list with neither charts nor
 * actions collapses to a single message. Otherwise the rows go into a lazy list keyed by chart id,
 * with optional actions as the first item. Each row dims and ignores taps when disabled and shows
 * a checkmark when selected.
 */
package hd.app.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.SavedChart
import hd.app.theme.Palette

/**
 * Список карт для выбора: отмеченные [isSelected] — с галочкой, недоступные по [isEnabled] —
 * бледные и не нажимаются, [footer] — строка под картой. [actions] идут первой строкой списка.
 * Пустой список показывает [empty].
 */
@Composable
fun PickRows(
    charts: List<SavedChart>,
    empty: String,
    isSelected: (SavedChart) -> Boolean = { false },
    isEnabled: (SavedChart) -> Boolean = { true },
    footer: (SavedChart) -> String? = { null },
    actions: (@Composable () -> Unit)? = null,
    onPicked: (SavedChart) -> Unit,
) {
    // If there are actions, an empty chart list still draws the list, so the actions stay
    // reachable.
    if (charts.isEmpty() && actions == null) {
        Text(empty, Modifier.padding(16.dp), color = Palette.textMuted, fontSize = 14.sp)
        return
    }
    // The per-row content is built once per composition from the same callbacks for every row.
    val row = PickRowsItemContent(charts, isSelected, isEnabled, footer, onPicked)
    // Снизу место под кнопки BottomActions.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 96.dp)) {
        if (actions != null) item { PickRowsHeaderItem(actions).invoke(this) }
        // Keys are chart ids, which lets rows keep their state when the list is filtered. Ids must
        // be unique, because duplicate keys are rejected by `LazyColumn`.
        items(charts.size, key = { charts[it].id }) { row.invoke(this, it) }
    }
}

/** Строка карты: значок, имя, сводка и дата с городом, справа — галочка выбранной. */
@Composable
internal fun ChartPickRow(chart: SavedChart, checked: Boolean, enabled: Boolean, note: String?, onClick: () -> Unit) {
    // The disabled look and the blocked tap come from the same `enabled` flag, so they always
    // agree.
    Row(
        Modifier.fillMaxWidth().alpha(if (enabled) 1f else 0.4f).clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChartIcon(chart)
        Column(Modifier.weight(1f)) {
            Text(chart.name, color = Palette.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // If there is no summary, only the chart line shows. Otherwise the two are joined with
            // a middle dot.
            Text(listOfNotNull(chart.summary?.text, chartLine(chart)).joinToString(" · "), color = Palette.textMuted, fontSize = 13.sp)
            note?.let { Text(it, color = Palette.text, fontSize = 13.sp) }
        }
        if (checked) Icon(Icons.Default.Check, contentDescription = "Выбрано", tint = Palette.text)
    }
    // The divider starts at 56 dp, so it does not run under the chart icon.
    HorizontalDivider(Modifier.padding(start = 56.dp), color = Palette.outline)
}
