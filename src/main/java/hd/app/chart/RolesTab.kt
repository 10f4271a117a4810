/*
 * Renders the roles tab for a chart: it builds a RolesReading from the chart and the current
 * moment, then looks up ready-made texts in a map from rememberSubject, each keyed by deepKey from
 * facet pairs. Sections follow a fixed order: opening, line origins, the four ROLE_WORLDS with
 * their gates, mix, drive and notice. RoleStory inserts a color-specific text before a gate
 * story's last quote, and roleKey names a gate's role from ROLE_KEYS by line number. A locked
 * account sees only the subscriber prompt.
 */
package hd.app.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Account
import hd.app.data.ChartView
import hd.app.theme.Palette
import hd.engine.Julian
import java.time.Instant

/** Заголовок вкладки «Ваши роли». */
const val ROLES_TAB = "Ваши роли"

@Composable
fun RolesTab(view: ChartView, unlocked: Boolean = Account.unlocked) {
    val chart = view.chart
    // Keyed only on chart, so the reading and the moment from Instant.now() survive recompositions
    // and are recomputed only when a different chart arrives.
    val reading = remember(chart) { RolesReading.of(view.chart, Julian.of(Instant.now())) }

    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Column is inline, so this return leaves RolesTab itself, and nothing after it is
        // composed for a locked account.
        if (!unlocked) {
            ForSubscribers(ROLES_TAB)
            return
        }
        // Lookups go through deepKey, which sorts facets by name, so "part" to "origin" with
        // "line" to "3" gives the same key in either order: "profile.deep line=3 part=origin
        // view=full".
        val text = rememberSubject("profile.deep")

        Text(reading.line, color = Palette.textMuted, fontSize = 12.sp, fontWeight = FontWeight.Medium)

        // The opening article appears only when its key exists in the map.
        textFor(text, "part" to "opening")?.let { JupiterArticle("roles-opening", "Это сценарий, а не вы", it, startOpen = true) }

        // Без текста о происхождении линии тела разбор ещё не готов — показываем заглушку.
        if (textFor(text, "line" to reading.bodyLine.toString(), "part" to "origin", "side" to "design") == null) {
            // A missing origin text for the body line hides every later section, not only the
            // origin block.
            Text(
                "Разбор этой карты пока пишется: сейчас готов образец на одну карту.",
                color = Palette.textMuted, fontSize = 13.sp, lineHeight = 18.sp,
            )
        } else {
            JupiterBlock("roles-origin", "Откуда ваши линии") {
                // The body line is paired with the "design" side and the mind line with
                // "personality". For each line, the origin text comes before the child text.
                listOf(reading.bodyLine to "design", reading.mindLine to "personality").forEach { (line, side) ->
                    textFor(text, "line" to line.toString(), "part" to "origin", "side" to side)?.let { Markup(it) }
                    textFor(text, "line" to line.toString(), "part" to "child", "side" to side)?.let { Markup(it) }
                }
            }
            // Четыре мира отдельными блоками.
            ROLE_WORLDS.forEach { world ->
                JupiterBlock("roles-${world.part}", world.title) {
                    // The world's own text uses only its part, so it does not depend on the chart.
                    textFor(text, "part" to world.part)?.let { Markup(it) }
                    // Подзаголовок гейта — заголовок своего раздела, не строка абзаца.
                    world.gates.forEach { (gate, gateTitle) ->
                        Markup("## $gateTitle")
                        // Роли гейта по линии тела и по линии ума, затем задача гейта.
                        Note("${roleKey(gate, reading.bodyLine)} · ${roleKey(gate, reading.mindLine)}")
                        // The task key has no line facet, so a gate shows the same task whatever
                        // the lines are.
                        textFor(text, "gate" to gate.toString(), "part" to "task")?.let { Markup(it) }
                        // История гейта и текст по цвету, если он есть.
                        RoleStory(
                            text = textFor(text, *reading.story(gate)),
                            colored = reading.colorPart(gate)?.let { textFor(text, *it) },
                        )
                    }
                    // Текст мира для пары линий тела и ума.
                    world.key?.let { key ->
                        textFor(text, "body" to reading.bodyLine.toString(), "mind" to reading.mindLine.toString(), "world" to key)?.let { Markup(it) }
                    }
                }
            }

            JupiterBlock("roles-mix", "Почему роли путаются") {
                textFor(text, "part" to "mix")?.let { Markup(it) }
                // mix() supplies its own facet pairs, which are spread into the vararg.
                textFor(text, *reading.mix())?.let { Markup(it) }
            }

            JupiterBlock("roles-drive", "Что вами движет и кто вас уводит") {
                // The mind line is looked up under part "transfer" and the body line under part
                // "body", each with its own color.
                textFor(text, "color" to reading.mindColor.toString(), "line" to reading.mindLine.toString(), "part" to "transfer")?.let { Markup(it) }
                textFor(text, "color" to reading.bodyColor.toString(), "line" to reading.bodyLine.toString(), "part" to "body")?.let { Markup(it) }
            }

            JupiterBlock("roles-notice", "Как заметить") {
                // Две заметки — по линии тела и по линии ума — и общий закрывающий текст.
                textFor(text, "line" to reading.bodyLine.toString(), "part" to "notice")?.let { Markup(it) }
                textFor(text, "line" to reading.mindLine.toString(), "part" to "notice")?.let { Markup(it) }
                // The closing text has only a part facet, so every chart shares it.
                textFor(text, "part" to "closing")?.let { Markup(it) }
            }

        }
    }
}

/** Текст темы по ключу, собранному из фасетов. */
private fun textFor(text: Map<String, String>, vararg facets: Pair<String, String>): String? =
    text[deepKey(*facets)]

/** История гейта; текст по цвету встаёт перед её последней цитатой («\n\n> »). */
@Composable
private fun RoleStory(text: String?, colored: String?) {
    // Example: for "A\n\n> B", cut is 1, so the head is "A", colored follows, and drop(3) gives ">
    // B" with the quote marker kept.
    val cut = text?.lastIndexOf("\n\n> ") ?: -1
    (if (cut >= 0) text?.take(cut) else text)?.let { Markup(it) }
    if (colored != null) Markup(colored)
    // With no quote, cut is -1, so the whole text comes first and colored follows it. With null
    // text, only colored is shown.
    if (cut >= 0) text?.drop(cut + 2)?.let { Markup(it) }
}

/** Четыре мира вкладки и их гейты. */
val ROLE_WORLDS = listOf(
    RoleWorld(
        "self", "Наедине с собой и своим делом", "self",
        listOf(10 to "Кто вы внутри", 1 to "Как это выходит наружу"),
    ),
    RoleWorld(
        "people", "Среди людей", "people",
        listOf(13 to "Как вы принимаете людей", 7 to "Как вы влияете"),
    ),
    RoleWorld(
        "close", "С близкими", "close",
        listOf(59 to "Как вы притягиваете", 27 to "Как вы отдаёте"),
    ),
    RoleWorld(
        "tune", "Что вас настраивает", null,
        listOf(6 to "Как вы проходите близость", 50 to "Откуда вы знаете, что правильно"),
    ),
)

/** Ключ текста: «profile.deep», фасеты по имени через пробел и « view=full». */
fun deepKey(vararg facets: Pair<String, String>): String =
    "profile.deep" + facets.sortedBy { it.first }.joinToString("") { " ${it.first}=${it.second}" } + " view=full"


/** «гейт.линия» и название роли этой линии. */
fun roleKey(gate: Int, line: Int): String = "$gate.$line " + ROLE_KEYS.getValue(gate)[line - 1]

/**
 * Each gate has six names, indexed by line minus one. A gate missing here makes getValue throw,
 * and a line outside 1..6 fails the index. All eight gates in ROLE_WORLDS are present. For
 * example, roleKey(10, 3) gives "10.3 " followed by gate 10's third name.
 */
private val ROLE_KEYS = mapOf(
    10 to listOf("исследователь", "отшельник", "мученик", "оппортунист", "еретик", "ролевая модель"),
    1 to listOf("тайминг", "креативность", "выносливость", "одиночество", "привлекательность", "объективность"),
    13 to listOf("эмпатия", "слепая приверженность", "пессимист", "истощение", "спаситель", "оптимист"),
    7 to listOf("авторитарный", "демократ", "анархист", "абдикатор", "генерал", "администратор"),
    59 to listOf("проникающий", "застенчивость", "искатель приключений", "компаньон", "соблазнитель", "мечтатель"),
    27 to listOf("эгоизм", "отдающий", "жадность", "великодушие", "исполнитель", "реалист"),
    6 to listOf("слабость и сила", "продвижение и отход", "преданность и неприятие", "доброта и подлость", "бескорыстие и эгоизм", "сочувствие и апатия"),
    50 to listOf("слабость и сила", "решительность", "партнёрство и зависимость", "коррупция", "последовательность", "лидерство"),
)

/** Мир вкладки: часть ключа, заглавие и необязательный ключ связки линий. */
data class RoleWorld(
    val part: String,
    val title: String,
    val key: String?,
    /** Гейты этого мира и их заглавия. */
    val gates: List<Pair<Int, String>>,
)
