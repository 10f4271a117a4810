package hd.app.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import hd.app.theme.Palette
import java.time.Year
import kotlin.ranges.IntRange

/** Весь слой «Статистика»: две выпадающие шапки + активная секция (год или срез). */
@Composable
fun StatsTab(resumeYear: Int? = null, resumeRange: IntRange? = null) {
    // Стартуем на текущем годе (если он есть в списке, иначе на первом году списка).
    // Если переданы resumeYear/resumeRange — сразу показываем их.
    val today = Year.now().value
    // remember has no keys, so resumeYear and resumeRange are read only on first composition.
    var year by remember {
        mutableStateOf(resumeYear ?: if (today in STATS_YEARS) today else STATS_YEARS.first())
    }
    var slice by remember { mutableStateOf<IntRange?>(resumeRange) }
    // A single value keeps at most one dropdown open.
    var openDrop by remember { mutableStateOf(Panel.NONE) }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, top = 14.dp, end = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DropTitle(
                "${year} год",
                slice == null,
                openDrop == Panel.YEAR,
                { openDrop = if (openDrop == Panel.YEAR) Panel.NONE else Panel.YEAR },
            )
            Box(Modifier.width(28.dp))
            DropTitle(
                slice?.let { "Срез ${it.first} – ${it.last}" } ?: "Срез дат",
                slice != null,
                openDrop == Panel.SLICE,
                { openDrop = if (openDrop == Panel.SLICE) Panel.NONE else Panel.SLICE },
            )
        }

        AnimatedVisibility(
            visible = openDrop != Panel.NONE,
            enter = expandVertically(tween(260, easing = SLIDE_EASING), Alignment.Top),
            exit = shrinkVertically(tween(200, easing = SLIDE_EASING), Alignment.Top),
        ) {
            Column {
                if (openDrop == Panel.YEAR) {
                    // Picking a year drops the slice, so the year content shows again.
                    YearWheel(STATS_YEARS, year, { year = it; slice = null }, Modifier.padding(top = 4.dp),
                        { openDrop = Panel.NONE })
                } else {
                    // The default slice starts at this year, clamped into STATS_YEARS: with today
                    // 2031 and a last year of 2028 it starts at 2028.
                    val baseFrom = today.coerceIn(STATS_YEARS.first(), STATS_YEARS.last())
                    // The draft spans ten years at most, cut at the last year: from 2020 with a
                    // last year of 2025 gives 2020–2025. It is kept only once the picker confirms
                    // it.
                    val draft = slice ?: IntRange(baseFrom, (baseFrom + 10).coerceAtMost(STATS_YEARS.last()))
                    SlicePicker(draft, { slice = it; openDrop = Panel.NONE })
                }
                HorizontalDivider(color = Palette.outline)
            }
        }

        // The local copy lets `slice` smart-cast to non-null, which a delegated var cannot do.
        val current = slice
        if (current != null) SliceContent(current) else YearContent(year)
    }
}
