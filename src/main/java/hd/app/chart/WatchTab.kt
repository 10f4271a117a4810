/*
 * Builds the watch-practice tab: a short intro and then, when the tab is unlocked, a strip of life
 * stages, today's sky windows, a stepper for the sign of the week, one section per sign, and a
 * summary of the chart values the signs come from. The signs are assembled in WatchTab, and their
 * order depends on whether awareness points left. The current week step is read from and written
 * to Practice by key, so the stepper only reports a chosen index through its callback. Today and
 * PathStrip compute their data in produceState coroutines and show a placeholder or nothing until
 * a value arrives.
 */
package hd.app.chart

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import hd.app.data.Account
import hd.app.data.ChartView
import hd.app.data.Content
import hd.app.data.FalseSelf
import hd.app.data.Integrity
import hd.app.data.LifePhases
import hd.app.data.MindForm
import hd.app.data.NodePhase
import hd.app.data.Practice
import hd.app.data.SkyWindow
import hd.app.data.StoryPhase
import hd.app.data.WatchTexts
import hd.app.data.REGIME_NAMES
import hd.app.data.PLACE_NAMES
import hd.app.data.VIEW_NAMES
import hd.app.data.MOTIVATION_NAMES
import hd.app.data.pairColor
import hd.app.theme.Palette
import hd.engine.Arrow
import hd.engine.Names
import hd.engine.Side

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Вкладка «Практика для наблюдений». */
const val WATCH_TAB = "Практика для наблюдений"

/**
 * Вкладка целиком — для подписчиков; без подписки под вступлением
 * показывается приглашение подписаться.
 * [freeUnlock] — показывать ли вкладку целиком (по умолчанию — есть ли подписка).
 * [highlight] — ключ, под которым [Practice] хранит шаг знака недели.
 */
@Composable
fun WatchTab(view: ChartView, highlight: String? = null, freeUnlock: Boolean = Account.unlocked) {
    val chart = view.chart
    val v = chart.variables
    // True when awareness points left; this one flag picks both the order of the nine signs and
    // the text of the closing "Ум" fact.
    val aDesign = v.awareness.arrow == Arrow.LEFT
    // Kept across recompositions and rebuilt only when the chart object changes; Today uses it to
    // filter the day's windows.
    val form = remember(chart) { MindForm.of(chart) }
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            "Знаки, по которым видно, живёте ли вы по своей механике или вас уносит в привычное. " +
                "Не что делать — что замечать: заметили — уже достаточно, увиденное перестаёт управлять. " +
                "Здесь знак на сегодня, знак недели и весь ваш список по порядку.",
            color = Palette.text, fontSize = 13.sp, lineHeight = 18.sp,
        )
        // The default, Account.unlocked, is read at each call. Without the unlock the intro still
        // shows and only the invitation follows it.
        if (freeUnlock) {
            PathStrip(view)
            Today(form)

            // Each Sign is given a title, a text key and the tab to read more in. The first five
            // texts are chosen from a chart value; the last four use fixed keys.
            val decision = Sign(
                "Как вы решаете", WatchTexts.decision(chart.authority),
                "«Стратегия и авторитет» в «Деталях»",
            )
            val digest = Sign(
                "Как вы едите", WatchTexts.body(v.determination.leading.position.color),
                "«Здоровье Формы»",
            )
            val place = Sign(
                "Где вам хорошо", WatchTexts.place(v.environment.leading.position.color),
                "«Здоровье Формы»",
            )
            val perspective = Sign(
                "Куда уходит взгляд", WatchTexts.view(v.perspective.leading.position.color),
                "«Психология личности»",
            )
            val motivation = Sign(
                "Что вами движет", WatchTexts.motivation(v.awareness.leading.position.color),
                "«Психология личности» и «Личность»",
            )
            // The texts of these four signs are the same for every chart.
            val notself = Sign("Когда решает не ваш ум", WatchTexts.notself, "«Карта ложного я»")
            val fear = Sign("Чей это страх", WatchTexts.fear, "«Карта ложного я»")
            val seams = Sign("Когда вы цельны", WatchTexts.seam, "«Узлы»")
            val story = Sign("Ваша сцена", WatchTexts.story, "«Узлы»")

            // Активный ум идёт от решения к взгляду и мотивации, восприимчивый — к телу и месту.
            val days = if (aDesign) listOf(decision, perspective, motivation, notself, fear, digest, place, seams, story)
                       else listOf(decision, digest, place, perspective, motivation, notself, fear, seams, story)
            // The upper bound is days.size, not size − 1, so a stored step past the list, for
            // example 12 with nine signs, becomes 9. WeekSign shows 9 as the "all signs passed"
            // state.
            val step = Practice.step(highlight).coerceIn(0, days.size)
            // The chosen index is only written back to Practice; WeekSign keeps no step of its
            // own.
            WeekSign(days, step) { i -> Practice.set(highlight, i) }

            CompositionLocalProvider(LocalFlatFolds provides true) {
                Texted(WatchTexts.order(aDesign))
            }
            // Every sign always gets its own section. The one whose index equals the step gets the
            // week suffix, and none does once step equals days.size.
            days.forEachIndexed { i, sign ->
                Section(sign.title + if (i == step) " · знак недели" else "", "watch", true) {
                    Texted(sign.key)
                    sign.more?.let {
                        Text("Подробнее — во вкладке $it.", color = Palette.textMuted, fontSize = 12.sp,
                            lineHeight = 16.sp)
                    }
                }
            }
            Section("Как это устроено", "watch", true) {
                Texted(WatchTexts.how)
                Text("Ваш расклад", Modifier.padding(top = 6.dp), color = Palette.text, fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold)
                Fact("Авторитет", Names.of(chart.authority))
                // getValue needs each colour to be a key of the map and throws
                // NoSuchElementException otherwise. The same holds for the other three name maps
                // below.
                Fact("Питание — цвет дизайна", REGIME_NAMES.getValue(v.determination.leading.position.color))
                Fact("Среда", PLACE_NAMES.getValue(v.environment.leading.position.color))
                val viewColor = v.perspective.leading.position.color
                // Shows the perspective colour next to its paired colour, for example "A → B",
                // where B is the name of pairColor(viewColor).
                Fact("Взгляд → куда уводит", "${VIEW_NAMES.getValue(viewColor)} → ${VIEW_NAMES.getValue(pairColor(viewColor))}")
                val motivationColor = v.awareness.leading.position.color
                Fact(
                    "Мотивация → перенос",
                    "${MOTIVATION_NAMES.getValue(motivationColor)} → ${MOTIVATION_NAMES.getValue(pairColor(motivationColor))}",
                )
                // FalseSelf and Integrity below are computed once per chart, not on every
                // recomposition.
                val f = remember(chart) { FalseSelf.of(chart) }
                // Either key may be null, and then "ключа нет" takes its place in the "being ·
                // seen" pair.
                val being = f.being?.let { centerTitle(it.center) } ?: "ключа нет"
                val seen = f.seeing?.let { centerTitle(it.center) } ?: "ключа нет"
                Fact("Ум не-я: кем себя считает · где себя видит", "$being · $seen")
                val integ = remember(chart) { Integrity.of(chart) }
                // Shown only when nothing is listed in closing. Partners and bridges are then
                // checked on their own, so any of the three facts can appear.
                if (integ.closing.isEmpty()) Fact("Связь замыкают", "сама: обе половины в каналах")
                if (integ.partners.isNotEmpty())
                    Fact("Вторые концы каналов ваших ворот связи",
                        integ.partners.joinToString { watchGate(it) })
                // The title is picked from the size of the first bridge only. At most four bridges
                // are printed, each joined with " + ". Six bridges, for example, print four and
                // then " и ещё 2".
                if (integ.bridges.isNotEmpty())
                    Fact(
                        bridgesTitle(integ.bridges.first().size),
                        integ.bridges.take(4).joinToString(" · ") { it.joinToString(" + ") } +
                            if (integ.bridges.size > 4) " и ещё ${integ.bridges.size - 4}" else "",
                    )
                Fact("Ум", if (aDesign) "активный — порядок с решения, взгляда и мотивации"
                           else "восприимчивый — порядок с решения, тела и места")
            }
        } else ForSubscribers(WATCH_TAB)
    }
}

/**
 * 24-hour hours and minutes, formatted in the zone passed at each use.
 */
private val CLOCK = DateTimeFormatter.ofPattern("HH:mm")

/** Окна неба на сегодня и что в каждом из них наблюдать. */
@Composable
private fun Today(form: MindForm) {
    // zone and now are fixed when Today enters composition. The past and current marks below
    // therefore stay tied to that moment while the screen is open.
    val zone = remember { ZoneId.systemDefault() }
    val now = remember { Instant.now() }
    // Starts as null and runs once, because no keys are given. The windows for the local date are
    // computed on Dispatchers.Default, away from the main thread.
    val days by produceState<List<SkyWindow>?>(null) {
        value = withContext(Dispatchers.Default) { dayWindows(now.atZone(zone).toLocalDate(), zone) }
    }
    Column(
        Modifier.fillMaxWidth().frame().padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("Сегодня наблюдайте", color = Palette.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        // While the value is still null, a 160 dp placeholder is shown and the rest of the column
        // is skipped with return@Column.
        val list = days ?: run {
            Box(Modifier.fillMaxWidth().height(160.dp), Alignment.Center) {
                Text("Считаю небо…", color = Palette.textMuted, fontSize = 13.sp)
            }
            return@Column
        }
        // Keeps only the windows for which WatchTexts.today returns a text for this mind form,
        // paired with that text.
        val rows = list.mapNotNull { day -> WatchTexts.today(form, day.color)?.let { day to it } }
        if (rows.isEmpty()) Text(
            "Сегодня ровный день: небо не задевает ни того, что вами движет, ни того, куда вы смотрите. " +
                "Держитесь знака недели.",
            color = Palette.textMuted, fontSize = 13.sp, lineHeight = 18.sp,
        )
        for ((day, text) in rows) {
            // A window counts as past once its end is before the fixed now. It counts as current
            // when now lies in [from, to], both ends included, so at exactly day.to it is current
            // and not past.
            val past = day.to.isBefore(now)
            val current = !now.isBefore(day.from) && !now.isAfter(day.to)
            Row(verticalAlignment = Alignment.Top) {
                // A window from 09:05 to 11:40 local time is shown as "09:05–11:40" in a fixed 96
                // dp column.
                val clock = CLOCK.format(day.from.atZone(zone)) + "–" + CLOCK.format(day.to.atZone(zone))
                Text(
                    clock, Modifier.width(96.dp),
                    color = if (past) Palette.textMuted else Palette.text, fontSize = 12.sp,
                    fontWeight = if (current) FontWeight.Bold else FontWeight.Normal, lineHeight = 17.sp,
                )
                Box(Modifier.weight(1f)) {
                    // rememberSubject(subject) is indexed by the text key. The found text is split
                    // at blank lines, and only the first paragraph is kept, trimmed and stripped
                    // of a surrounding "**" pair. A missing text gives null.
                    val first = rememberSubject(text.subject)[text.key]
                        ?.split(Regex("\\n\\s*\\n"))?.firstOrNull()?.trim()?.removeSurrounding("**")
                    // A single space keeps the row in place while the text is missing.
                    Text(
                        first ?: " ",
                        color = if (past) Palette.textMuted else Palette.text, fontSize = 13.sp,
                        lineHeight = 17.sp,
                    )
                }
            }
        }
    }
}

/** Знак недели. Шаг хранится в [Practice], а не в композиции. */
@Composable
private fun WeekSign(days: List<Sign>, step: Int, onSelect: (Int) -> Unit) {
    // The design-side colour is used for the frame and both main actions.
    val accent = Palette.side(Side.DESIGN)
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .background(accent.copy(alpha = 0.08f))
            .border(1.dp, accent.copy(alpha = 0.5f), RoundedCornerShape(6.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Reached when WatchTab's coerceIn passes days.size or "дальше" is pressed on the last
        // sign. Restarting sends index 0 back through onSelect.
        if (step >= days.size) {
            Text("Все ${days.size} знаков пройдены", color = Palette.text, fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold)
            Text(
                "Начните сначала: второй круг всегда глубже — то, что раньше было усилием, станет привычкой, " +
                    "и видно станет тоньше.",
                color = Palette.text, fontSize = 13.sp, lineHeight = 18.sp,
            )
            Action("Начать сначала", accent) { onSelect(0) }
            return@Column
        }
        val day = days[step]
        // Shown one-based: step 0 of nine reads "1 из 9".
        Text("Знак недели · ${step + 1} из ${days.size}",
            color = Palette.textMuted, fontSize = 12.sp)
        Text(day.title, color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // Same first-paragraph extraction as in Today.
        val first = rememberSubject(day.key.subject)[day.key.key]
            ?.split(Regex("\\n\\s*\\n"))?.firstOrNull()?.trim()?.removeSurrounding("**")
        // Пока текст не загружен, строка держит свою высоту.
        Text(
            first ?: " ",
            Modifier.heightIn(min = 18.dp),
            color = Palette.text, fontSize = 13.sp, lineHeight = 18.sp,
        )
        Text(
            "Наблюдайте неделю, а когда замечать станет привычным — переходите к следующему. " +
                "Подробно — в шевроне ниже.",
            color = Palette.textMuted, fontSize = 12.sp, lineHeight = 16.sp,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // step + 1 may equal days.size, which leads to the completion state above. Back is
            // offered only from the second sign onward, so the index never goes below 0.
            Action("Стало привычным — дальше", accent) { onSelect(step + 1) }
            if (step > 0) Action("назад", Palette.textMuted) { onSelect(step - 1) }
        }
    }
}

/**
 * Clickable text. The rounded clip comes before clickable, so the press feedback is clipped to the
 * same corners.
 */
@Composable
private fun Action(text: String, color: Color, click: () -> Unit) =
    Text(
        text,
        Modifier.clip(RoundedCornerShape(6.dp)).clickable(onClick = click)
            .padding(horizontal = 4.dp, vertical = 4.dp),
        color = color, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
    )

/** Четыре этапа пути с отметкой текущего и текстом к нему. */
@Composable
private fun PathStrip(view: ChartView) {
    val chart = view.chart
    // Shows the rough estimate first and then replaces it with the exact one when that is
    // non-null. Both states restart when the chart changes.
    val life = produceState(LifePhases.rough(chart), chart) {
        value = LifePhases.rough(chart)
        LifePhases.exact(chart)?.let { e -> value = e }
    }
    val turn = produceState(NodePhase.rough(chart), chart) {
        value = NodePhase.rough(chart)
        NodePhase.exact(chart)?.let { e -> value = e }
    }
    // If either estimate is null, the whole strip is left out.
    val t = life.value ?: return
    val node = turn.value ?: return
    val phase = StoryPhase.of(t.age, t.roofAge, node.turnAge, t.descentAge)
    // Maps the story phase onto the four stages. TURN is split at turnAge: an age of 40 with
    // turnAge 42 gives stage 2, and an age of 43 gives stage 3.
    val current = when (phase) {
        StoryPhase.BEFORE -> 1
        StoryPhase.SCENE -> 2
        StoryPhase.TURN -> if (t.age < node.turnAge) 2 else 3
        StoryPhase.VIEW -> 3
        StoryPhase.AFTER -> 4
    }
    // Ages are cut down by toInt, so a roofAge of 29.8 shows as "до 29" and starts the next span
    // at 29.
    val stages = listOf(
        "Стратегия и тело" to "до ${t.roofAge.toInt()}",
        "Своё место" to "${t.roofAge.toInt()}–${node.turnAge.toInt()}",
        "Свой взгляд" to "${node.turnAge.toInt()}–${t.descentAge.toInt()}",
        "Слово для других" to "после ${t.descentAge.toInt()}",
    )
    val accent = Palette.side(Side.DESIGN)
    val corner = 6.dp
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Где вы на пути", color = Palette.textMuted, fontSize = 12.sp)
        // IntrinsicSize.Min together with fillMaxHeight in each box gives all four boxes the
        // height of the tallest one, even when a name wraps.
        Row(
            Modifier.fillMaxWidth().height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            stages.forEachIndexed { index, (name, span) ->
                val active = index + 1 == current
                Box(
                    Modifier.weight(1f).fillMaxHeight()
                        .clip(RoundedCornerShape(corner))
                        .background(if (active) accent.copy(alpha = 0.18f) else Color.Transparent)
                        .border(
                            if (active) 1.5.dp else 1.dp,
                            if (active) accent else Palette.outline,
                            RoundedCornerShape(corner),
                        )
                        .padding(horizontal = 3.dp, vertical = 6.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(name, color = if (active) Palette.text else Palette.textMuted,
                            fontSize = 11.sp, fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                            textAlign = TextAlign.Center, lineHeight = 13.sp)
                        Text(span, color = Palette.textMuted, fontSize = 10.sp, textAlign = TextAlign.Center)
                    }
                }
            }
        }
        CompositionLocalProvider(LocalFlatFolds provides true) {
            // The text under the strip is chosen by the same one-based stage number.
            Texted(WatchTexts.path(current))
        }
    }
}

/** Номер ворот и их название без слова «Ворота». */
private fun watchGate(g: Int): String =
    "$g" + (Content.gate(g)?.title?.substringBefore(". ")?.removePrefix("Ворота ")?.let { " · $it" } ?: "")
