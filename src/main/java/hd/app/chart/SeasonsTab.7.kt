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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Seasons
import hd.app.theme.Palette
import hd.engine.Chart
import hd.engine.GATE_CENTER
import hd.engine.Planet
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * "d MMMM" in the Russian locale gives the day with the month name and no year, for example "5
 * марта".
 */
private val DAY = DateTimeFormatter.ofPattern("d MMMM", Locale.forLanguageTag("ru"))

/** Карточка сезона: недели сезона по порядку и что сезон значит для владельца карты. */
@Composable
private fun SeasonCard(
    chart: Chart,
    y: Seasons.Year,
    sea: Seasons.Season,
    now: Instant,
    zone: ZoneId,
) {
    val blocks = rememberSubject("type.transits-season")
    val nowBlocks = rememberSubject("type.transits-now")
    val pat = sea.pattern
    val watched = setOf(pat.main) + pat.with
    // Номер раскрытой недели; переживает поворот экрана.
    var openWeek by rememberSaveable(pat.first) { mutableStateOf<Int?>(null) }
    // openWeek is keyed by pat.first, so switching to another season starts with every week
    // closed.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Как идёт", color = Palette.text, fontSize = CARD_HEAD, fontWeight = FontWeight.SemiBold)
        Text(
            "Солнце меняет ворота раз в пять-шесть дней, Земля всегда стоит напротив. Неделя за неделей:",
            color = Palette.textMuted, fontSize = 12.sp, lineHeight = 16.sp,
        )
        sea.weeks.forEachIndexed { i, wk ->
            val tr = wk.week
            val defined = tr.centers.filter { it in watched }
            // The week is half-open: the start counts and the end does not, so an instant on a
            // boundary marks only the later week as current.
            val current = now >= wk.start && now < wk.end
            val rangeRu = "${DAY.format(wk.start.atZone(zone))} — ${DAY.format(wk.end.atZone(zone))}"
            if (defined.isEmpty()) {
                // Ни один центр сезона на этой неделе не определён.
                Text(
                    "$rangeRu · пауза: на эту неделю сезон отпускает",
                    color = Palette.textMuted, fontSize = 12.sp, lineHeight = 16.sp,
                )
            } else {
                // Каналы недели, у которых хотя бы одни ворота стоят в центре сезона.
                val own = tr.channels.filter { (def, _) ->
                    GATE_CENTER[def.a - 1] in watched || GATE_CENTER[def.b - 1] in watched
                }
                // When folds are forced open, every week shows its details whatever openWeek
                // holds.
                val open = openWeek == i || LocalFoldsOpen.current
                Column {
                    // Tapping the open week closes it, and tapping another replaces it, so at most
                    // one week is open by choice.
                    Row(
                        Modifier.fillMaxWidth().clickable { openWeek = if (openWeek == i) null else i }.padding(vertical = 2.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                rangeRu + (if (current) " · сейчас" else ""),
                                color = Palette.text, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                            )
                            Text(weekLine(chart, own), color = Palette.text, fontSize = 12.sp, lineHeight = 16.sp)
                            // Centers are listed in enum declaration order, not in the order
                            // tr.centers gives them.
                            val defNames = defined.sortedBy { it.ordinal }.joinToString { lowerName(it) }
                            // The week's type is shown only when it differs from the chart owner's
                            // type.
                            val tail = if (tr.type != chart.type) " · ${typeAs(tr.type)}" else ""
                            Text(
                                "Определены: $defNames$tail",
                                color = Palette.textMuted, fontSize = 12.sp, lineHeight = 16.sp,
                            )
                        }
                        Icon(
                            if (open) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                            null,
                            modifier = Modifier.padding(start = 4.dp).size(16.dp),
                            tint = Palette.textMuted,
                        )
                    }
                    AnimatedVisibility(
                        open, enter = expandVertically(tween(200)), exit = shrinkVertically(tween(160)),
                    ) { weekDetails(chart, tr, own, nowBlocks) }
                }
            }
        }
        // Without a mirror the return sentence is omitted. A solar season comes back as earthly
        // and any other as solar.
        Text(
            "Сезон кончается ${day(sea.end, now, zone)}." +
                sea.mirror?.let { (a, b) -> " Через полгода он вернётся ${if (pat.body == Planet.SUN) "земным" else "солнечным"}: ${range(a, b, now, zone)}." }.orEmpty(),
            color = Palette.textMuted, fontSize = 12.sp, lineHeight = 16.sp,
        )
        HorizontalDivider(Modifier.padding(vertical = 4.dp), color = Palette.outline)
        Text("Что это для вас", color = Palette.text, fontSize = CARD_HEAD, fontWeight = FontWeight.SemiBold)
        // With no accent block for this center and type, a placeholder line stands in.
        blocks[seasonAccentKey(pat.main, chart.type)]?.let { Markup(it) }
            ?: Text("Описание скоро появится.", color = Palette.textMuted, fontSize = 13.sp)
        blocks[seasonBodyKey(pat.body)]?.let {
            WeekPart(if (pat.body == Planet.EARTH) "Земной сезон" else "Солнечный сезон", it)
        }
        pat.with.forEach { c ->
            blocks[seasonWithKey(c)]?.let { WeekPart("Вместе с ним: ${lowerName(c)}", it) }
        }
        // Кнопка «поделиться» только пока блоки не раскрыты принудительно.
        if (!LocalFoldsOpen.current) {
            val shareImage = LocalShareImage.current
            ShareButton(Modifier.padding(top = 12.dp)) {
                // Заголовок «Сезон…», текст и сама карточка картинкой.
                fun takeshort(s: String) = s.replace("[b]", "").replace("[/b]", "").trimStart()
                    .let { p -> p.substringBefore("]:", "").ifEmpty { p.substringBefore(". ", p).substringBefore(":", p) } }
                    .trimEnd('.', ':')
                // takeshort keeps only a block's lead. It drops [b] tags, then takes the text
                // before the first "]:", or failing that before the first ". " and then before
                // ":", and trims trailing dots and colons. For example, "[b]Тело[/b]. Долго"
                // becomes "Тело".
                val text = buildString {
                    // The lead's first letter is lowercased because it follows a colon
                    // mid-sentence.
                    blocks[seasonAccentKey(pat.main, chart.type)]?.let { append("Контакт — через ${centerRu(pat.main)}: ${takeshort(it).replaceFirstChar { c -> c.lowercase() }}\n") }
                    blocks[seasonBodyKey(pat.body)]?.let { append((if (pat.body == Planet.EARTH) "Земной сезон" else "Солнечный сезон") + ": ${takeshort(it)}\n") }
                    pat.with.forEach { c -> blocks[seasonWithKey(c)]?.let { append("C ${lowerName(c)}: ${takeshort(it)}\n") } }
                    append("План паттерна — по календарю ниже.\n\n")
                    append("Начал: ${range(sea.start, sea.end, now, zone)}\n")
                    sea.mirror?.let { (a, b) -> append("Вернётся: ${range(a, b, now, zone)}\n") }
                    append("\nЧто это для вас — разбор по ссылке.")
                }
                // The image is this same card recomposed with the same arguments, titled with the
                // past and future season names.
                shareImage("Сезон ${pat.first}: «${seasonRu(y.past)}» → «${seasonRu(y.future)}»", text) {
                    SeasonCard(chart, y, sea, now, zone)
                }
            }
        }
    }
}
