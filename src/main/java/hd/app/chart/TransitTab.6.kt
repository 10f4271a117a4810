package hd.app.chart

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.SkyLines
import hd.app.theme.Palette
import hd.engine.Chart
import java.time.Instant
import java.time.ZoneId

// ────────────────────────────────────────────────────────────────────────────


@Composable
fun PeriodDetails(
    periods: List<Period>, none: String, now: Instant, zone: ZoneId,
    from: Instant, to: Instant,
    chart: Chart? = null, lines: SkyLines? = null,
    // Необязательная мини-карта для каждого периода.
    diagram: (@Composable (Period) -> Unit)? = null,
    // Отдаётся ПОСЛЕ всех периодов, одним блоком.
    resposen: @Composable (() -> Unit)? = null,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(start = 8.dp, bottom = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (periods.isEmpty()) {
            Text(
                text = none, color = Palette.textMuted, fontSize = 12.sp, lineHeight = 17.sp,
            )
        }
        for (period in periods) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    text = rangeText(period.start, period.end, now, zone, from, to, true),
                    color = Palette.text, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                )
                // Сначала каналы с ещё не закончившимися окнами, потом прошедшие —
                // .sortedBy стабилен, так что внутри каждой группы сохраняется
                // исходный порядок.
                val sorted = period.channels.sortedBy { c ->
                    if (c.windows.any { it.second > now }) 0 else 1
                }
                for (c in sorted) {
                    // Канал активен, если сейчас попадает в одно из его окон.
                    val active = c.windows.any { (s, e) ->
                        now >= s && now < e
                    }
                    // Раскрытие карты транзита канала — ключ включает канал,
                    // вид связи и начало периода.
                    val expanded = rememberSaveable(c.key, c.link?.kind, period.start.epochSecond) {
                        mutableStateOf(false)
                    }
                    // Without chart or link the row gets no click handler, no arrow and no card.
                    val canExpand = chart != null && c.link != null
                    Column {
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .then(if (canExpand) Modifier.clickable { expanded.value = !expanded.value } else Modifier),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = channelTitle(c.key) + if (c.own) "" else " · у всех",
                                    color = Palette.text, fontSize = 12.sp,
                                    fontWeight = if (active) FontWeight.SemiBold else FontWeight.Medium,
                                )
                                Text(
                                    text = channelTimes(c, now, zone, from, to),
                                    color = if (active) Palette.text else Palette.textMuted,
                                    fontSize = 11.sp, lineHeight = 15.sp,
                                )
                            }
                            if (canExpand) {
                                Icon(
                                    if (expanded.value) Icons.Filled.KeyboardArrowUp
                                    else Icons.Filled.KeyboardArrowDown,
                                    contentDescription = if (expanded.value) "Свернуть"
                                        else "Как этот канал действует на вас",
                                    modifier = Modifier.size(16.dp),
                                    tint = Palette.textMuted,
                                )
                            }
                        }
                        if (canExpand) {
                            // While LocalFoldsOpen.current is true the card stays visible whatever
                            // the row's own flag says; taps then only flip the saved flag, which
                            // shows once that local turns false.
                            AnimatedVisibility(
                                visible = expanded.value || LocalFoldsOpen.current,
                                enter = expandVertically(animationSpec = tween(200)),
                                exit = shrinkVertically(animationSpec = tween(160)),
                            ) {
                                // These !! rely on canExpand, which the enclosing if has already
                                // checked for chart and c.link.
                                ChannelTransitCard(
                                    c.key, c.link!!, chart!!,
                                    channelTransitBody(c, c.link!!, chart, lines, now, zone, from, to),
                                )
                            }
                        }
                    }
                }
                // The mini-map comes after all of this period's channel rows, inside the period's
                // own column.
                if (diagram != null) diagram(period)
            }
        }
        // Одноразовая секция — после всех периодов.
        if (resposen != null && periods.isNotEmpty()) {
            // Skipped for an empty list, so then only the none text appears.
            Column(
                modifier = Modifier.padding(top = 6.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) { resposen() }
        }
    }

    // The divider sits outside the Column, so the calling layout places it, and it is drawn even
    // when periods is empty.
    HorizontalDivider(color = Palette.outline)
}
