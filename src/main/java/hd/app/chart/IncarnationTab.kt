package hd.app.chart

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import hd.app.data.Account
import hd.app.data.Content
import hd.app.theme.Palette
import hd.engine.Center
import hd.engine.Chart
import hd.engine.GATE_CENTER
import hd.engine.Names

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Incarnation lessons: one lesson per center, keyed by THIS chart's state:
// undefined centres get the incarnation lesson of the gates active in them;
// defined centres are just marked.

@Composable
fun IncarnationTab(chart: Chart) {
    val t = rememberSubject("incarnation")
    val lessons = lessonsOf(chart)
    // Gates that also return in the awakening programme, computed off the
    // main thread; empty until ready or when the computation fails.
    val awakening by produceState(setOf<Int>(), chart) {
        value = withContext(Dispatchers.Default) {
            // Any failure here yields null and so an empty set, which only hides the awakening
            // marks.
            runCatching { AwakeningStore.of(chart) }.getOrNull()
                ?.gates?.mapTo(HashSet()) { it.theme.a } ?: emptySet()
        }
    }
    TocAlwaysShown()

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Уроки воплощения", color = Palette.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        val ch = incarnationText(t, "part=intro")
        if (ch != null) Markup(ch)
        Summary(lessons)
        // No defined center gives the reflector text. Otherwise the case text shows only when no
        // undefined center has a gate, i.e. every center is DEFINED or FREE.
        val case = when {
            lessons.none { it.lesson == Lesson.DEFINED } -> "case=reflector"
            lessons.any { it.lesson == Lesson.CLOSING || it.lesson == Lesson.LESSON } -> null
            else -> "case=nolesson"
        }
        if (Account.unlocked && case != null) {
            val c = incarnationText(t, case)
            if (c != null) Markup(c)
        }

        // One chevroned block per lesson kind, with a divider above headers 2+.
        Column(Modifier.fillMaxWidth().padding(top = 6.dp)) {
            // Groups follow the declaration order of Lesson and empty kinds are dropped, so the
            // divider index counts only the groups actually shown.
            val groups = Lesson.entries.mapNotNull { st -> lessons.filter { it.lesson == st }.takeIf { it.isNotEmpty() }?.let { st to it } }
            groups.forEachIndexed { gi, (state, group) ->
                if (gi > 0) HorizontalDivider(color = Palette.outline)
                LessonGroup(state, group, awakening) { id -> incarnationText(t, id) }
            }
            // Closes the last group, so every group sits between dividers.
            HorizontalDivider(color = Palette.outline)
        }
    }
}

/**
 * Texts are keyed as "incarnation <id> view=full", e.g. "incarnation part=intro view=full"; a
 * missing key gives null and the caller skips or replaces it.
 */
private fun incarnationText(t: Map<String, String>, id: String) = t["incarnation $id view=full"]

/** The lesson state of every center in the chart, with the active gates of
 *  the undefined ones (defined centers carry no gate list). */
fun lessonsOf(chart: Chart): List<CenterLesson> =
    chart.definition.let { def -> Center.entries.map { c ->
        val gates = def.activeGates.filter { GATE_CENTER[it - 1] == c }.sorted()
        // Defined is checked first, so a defined center is DEFINED whatever its gate count; only
        // undefined centers are split by how many active gates they hold.
        val state = when {
            c in def.definedCenters -> Lesson.DEFINED
            gates.isEmpty() -> Lesson.FREE
            gates.size == 1 -> Lesson.CLOSING
            else -> Lesson.LESSON
        }
        // Defined centers drop their gates, so their rows show no gate lessons.
        CenterLesson(c, state, if (state == Lesson.DEFINED) emptyList() else gates)
    } }

@Composable
private fun LessonGroup(state: Lesson, group: List<CenterLesson>, awakening: Set<Int>, text: (String) -> String?) {
    val head = tocHead(state.code, state.title)
    Chevroned(state.title, head.open, head.toggle, head.anchor, 16, true, shape = head.shape)
    AnimatedVisibility(head.open, Modifier.tocClip(), enter = expandVertically(tween(200), clip = false), exit = shrinkVertically(tween(160), clip = false)) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 4.dp)) {
            TocBody(head) {
                group.forEachIndexed { i, cl ->
                    if (i > 0) HorizontalDivider(color = Palette.outline)
                    CenterRow(cl, awakening, text)
                }
            }
        }
    }
}

/** One line per subtitle — only the non-empty ones. */
@Composable
private fun Summary(lessons: List<CenterLesson>) {
    fun names(vararg states: Lesson) = lessons.filter { it.lesson in states }.joinToString(", ") { Names.of(it.center).lowercase() }
    // A kind with no centers joins to an empty string and its line is dropped.
    val lines = listOf(
        "Акцент" to names(Lesson.CLOSING, Lesson.LESSON),
        "Освоено" to names(Lesson.DEFINED),
        "Можно не брать в расчёт" to names(Lesson.FREE),
    ).filter { it.second.isNotEmpty() }
    Column(Modifier.padding(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        lines.forEach { Text("${it.first}: ${it.second}", color = Palette.textMuted, fontSize = 13.sp, lineHeight = 18.sp) }
    }
}

@Composable
private fun CenterRow(cl: CenterLesson, awakening: Set<Int>, text: (String) -> String?) {
    val head = tocHead("center-${subjectId(cl.center)}", Names.of(cl.center))
    val summary = when (cl.lesson) {
        // single() throws unless there is exactly one gate; lessonsOf assigns CLOSING only when
        // the list has size 1.
        Lesson.CLOSING -> "ворота ${cl.gates.single()}"
        Lesson.LESSON -> "ворота ${cl.gates.joinToString(", ")}"
        Lesson.DEFINED -> "определён"
        Lesson.FREE -> "ни одних ворот"
    }
    Chevroned(Names.of(cl.center), head.open, head.toggle, head.anchor, 14, false, summary, head.shape)
    AnimatedVisibility(head.open, enter = expandVertically(tween(200)), exit = shrinkVertically(tween(160))) {
        TocBody(head) {
    Column(Modifier.fillMaxWidth().padding(bottom = 14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // return@Column leaves only this column, so a locked account sees just the subscriber
        // notice and none of the gate lessons.
        if (!Account.unlocked) { ForSubscribers("Урок этого центра"); return@Column }
        // A missing text shows a quiet text-pending line.
        val t = text("center=${subjectId(cl.center)} state=${cl.lesson.code}")
        if (t != null) Markup(t) else Text("Текст скоро появится.", color = Palette.textMuted, fontSize = 13.sp)
        // Only CLOSING and LESSON centers carry gates; FREE has none and DEFINED was emptied in
        // lessonsOf.
        cl.gates.forEach { g -> GateLesson(g, g in awakening) }
    }
        }
    }
}

/** Gate heading is `Ворота N · Name` (the first sentence of the gate title
 *  from Content). The body is the gate's `incarnation=lesson` text; a gate
 *  without it gets a quiet text-pending line. */
@Composable
private fun GateLesson(i: Int, awakened: Boolean) {
    // With no ". " the whole title is kept; a missing gate or title leaves the heading as just
    // "Ворота N".
    val name = Content.gate(i)?.title?.substringBefore(". ")?.let { " · $it" }.orEmpty()
    Column(Modifier.fillMaxWidth().padding(top = 6.dp)) {
        Text("Ворота $i$name", color = Palette.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        // Marks gates that also return in the awakening programme.
        if (awakened) Text("возвращается и в программе пробуждения", color = Palette.textMuted, fontSize = 12.sp)
        Column(Modifier.padding(top = 4.dp)) {
            val t = rememberSubject("gate.$i")["gate.$i incarnation=lesson view=full"]
            if (t != null) Markup(t) else Text("Текст этих ворот скоро появится.", color = Palette.textMuted, fontSize = 13.sp)
        }
    }
}
