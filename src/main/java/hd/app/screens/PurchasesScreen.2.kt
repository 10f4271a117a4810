package hd.app.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import hd.app.data.Purchase
import hd.app.data.SavedChart

@Composable
private fun PairRow(
    pu: Purchase, a: SavedChart?, b: SavedChart?,
    onOpenPair: (SavedChart, SavedChart) -> Unit,
    onOpenSubject: (SavedChart) -> Unit,
) {
    // Карта удалена с телефона — нечего открывать. Пара всё равно
    // покупалась по данным обеих карт, и можно вернуть любую из них.
    if (a == null || b == null) {
        // Both charts gone gives "Карта удалена + карта удалена".
        val title = "${a?.name ?: "Карта удалена"} + ${b?.name ?: "Карта удалена".lowercase()}"
        // Each chart that is gone adds one flag to the list: false for the first, true for the
        // second. A chart that is present adds null, which listOfNotNull drops. At least one chart
        // is missing here, so the list has one or two flags, and MissingRow shows one restore
        // field for each.
        val firstGone = if (a == null) {
            false
        } else {
            null
        }
        val secondGone = if (b == null) {
            true
        } else {
            null
        }
        val gone = listOfNotNull(firstGone, secondGone)
        MissingRow(title, pu, gone, onOpenSubject)
        return
    }
    // The PDF link appears only when both charts are present.
    PairLine(pu, a, b, onOpenPair)
    PdfLink(pu)
}

@Composable
private fun PairLine(
    pu: Purchase, a: SavedChart, b: SavedChart,
    onOpenPair: (SavedChart, SavedChart) -> Unit,
) {
    PurchaseRow(
        onClick = { onOpenPair(a, b) },
        leading = {
            // Иконки обеих карт в один ряд.
            Row(verticalAlignment = Alignment.Top) {
                ChartIcon(a)
                ChartIcon(b)
            }
        },
        title = "${a.name} + ${b.name}",
        subtitle = "Отношения",
        created = pu.created,
    )
}

@Composable
private fun CycleRow(
    pu: Purchase, subject: SavedChart?,
    onOpenCycle: (SavedChart) -> Unit, onOpenSubject: (SavedChart) -> Unit,
) {
    // Карта удалена — её можно вернуть из покупки.
    if (subject == null) {
        // A single subject uses the same false flag as the first chart of a pair.
        MissingRow("${cycleName(pu.cycle)} · ${"Карта удалена".lowercase()}", pu, listOf(false), onOpenSubject)
        return
    }
    PurchaseRow(
        onClick = { onOpenCycle(subject) },
        leading = null,
        title = cycleName(pu.cycle),
        // Покупка по промокоду помечается в подписи.
        subtitle = subject.name + if (pu.promo != null) " · по промокоду" else "",
        created = pu.created,
    )
}

/**
 * Строка покупки, чья карта удалена с телефона. По нажатию раскрывает
 * поля возврата — по одному на каждый элемент [missing].
 */
@Composable
private fun MissingRow(
    title: String,
    pu: Purchase,
    missing: List<Boolean>,
    onOpenSubject: (SavedChart) -> Unit,
) {
    // Поля возврата свёрнуты до нажатия на строку.
    val expanded = remember { mutableStateOf(false) }
    val detail = if (expanded.value) "Дата и время рождения — из покупки" else "Нет на телефоне — нажмите, чтобы вернуть"
    PurchaseRow(
        onClick = { expanded.value = !expanded.value },
        leading = { Glyph(GlyphKind.Error, size = 20.dp) },
        title = title,
        subtitle = detail,
        created = pu.created,
    )
    if (expanded.value) {
        // Restore fields follow the order of missing.
        missing.forEach { notMe ->
            RestoreField(pu, notMe, onOpenSubject)
        }
    }
}
