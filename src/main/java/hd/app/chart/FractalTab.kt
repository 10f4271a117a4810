/*
 * Renders the subscriber-only fractal comparison between the open chart and one chosen person.
 * FractalTab first shows how many saved charts reach each fractal level, counted off the main
 * thread in AmongCharts. It then builds the other person's chart and evaluates body and mind
 * kinship in both directions, plus the common variable, each remembered against the two charts.
 * These results feed a short summary, themed text sections and a closing breakdown of the
 * calculation. The private helpers turn KinMatch values, minute shifts and gate numbers into
 * Russian phrases using the word maps at the top.
 */
package hd.app.chart

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import hd.app.data.Account
import hd.app.data.BodyKin
import hd.app.data.ChartView
import hd.app.data.CommonGround
import hd.app.data.Content
import hd.app.data.Engine
import hd.app.data.FractalLevel
import hd.app.data.FractalScan
import hd.app.data.FractalTexts
import hd.app.data.KinMatch
import hd.app.data.MindKin
import hd.app.data.PeopleTexts
import hd.app.data.Storage
import hd.app.data.SunBaseShift
import hd.app.theme.Palette
import hd.engine.Side

import kotlin.math.abs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

const val FRACTAL_TAB = "Фрактальная связь"

/**
 * One phrase per KinMatch for body kinship. Lookups use getValue, so every KinMatch passed to both
 * or edge needs an entry here.
 */
private val BODY_WORDS = mapOf(
    KinMatch.SAME to "узнавание",
    KinMatch.LINKED to "связь без тяги",
    KinMatch.NONE to "нет связи",
)

/**
 * Same keys as BODY_WORDS, but these phrases describe how fully words reach the other person.
 */
private val MIND_WORDS = mapOf(
    KinMatch.SAME to "понимание целиком",
    KinMatch.LINKED to "понимание частично",
    KinMatch.NONE to "не доходит",
)

/** Стрелки переменной — по-русски. */
private val ARROWS = mapOf(
    "brain" to "мозг",
    "place" to "среда",
    "mind" to "ум",
    "view" to "взгляд",
)

/**
 * Фрактальная связь с выбранным человеком: тело и ум в обе стороны,
 * общая переменная и разбор расчёта. Доступна только по подписке.
 */
@Composable
fun FractalTab(
    view: ChartView,
    chosenId: String?,
    /** Id открытой карты: её саму среди сохранённых карт не считают. */
    selfId: String?,
    /** Без подписки вместо расчёта показывается заглушка. */
    unlocked: Boolean = Account.unlocked,
    openCodePair: String? = null,
    onBack: () -> Unit = {},
) {
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            "Узнают ли друг друга двое — телом и умом. Фрактальная связь — самая " +
                "глубокая из связей между людьми: тело рядом с таким человеком " +
                "отдыхает, а слова доходят целиком. Она бывает взаимной или в одну " +
                "сторону, и это не оценка отношений, а то, на чём они держатся.",
            color = Palette.text, fontSize = 13.sp, lineHeight = 18.sp,
        )

        // Returning from the Column lambda skips AmongCharts and every calculation, so without a
        // subscription only the intro and the placeholder are shown.
        if (!unlocked) {
            ForSubscribers("Фрактальная связь")
            return@Column
        }

        AmongCharts(view, selfId, onBack)

        // When this yields null, nothing is drawn below the saved-charts line.
        val chosen = chosenPerson(chosenId, openCodePair, onBack)

        chosen?.let { other ->
            val otherChart = remember(other.id) { Engine.chart(other.moment.instant) }
            // Kinship is directional: BodyKin.of(a, b) and BodyKin.of(b, a) are computed
            // separately, giving "you → them" and "them → you". Each result may be null.
            val body = remember(view.chart, otherChart) { BodyKin.of(view.chart, otherChart) }
            val back = remember(view.chart, otherChart) { BodyKin.of(otherChart, view.chart) }
            val mindOut = remember(view.chart, otherChart) { MindKin.of(view.chart, otherChart) }
            val mindIn = remember(view.chart, otherChart) { MindKin.of(otherChart, view.chart) }
            val shared = remember(view.chart, otherChart) { CommonGround.of(view.chart, otherChart) }

            // edges is built before the note so the note can mention a nearby boundary when at
            // least one direction has a shift.
            val edges = edgeLines(other.name, body, back, mindOut, mindIn)

            val otherLabel = other.name
            // The extra sentence is appended only when edges is non-empty, pointing to the
            // boundary rows at the end of "Как это устроено".
            val approx = "Фрактал считается по минутам рождения: его опора меняется " +
                "примерно раз в 7–8 минут. " +
                "Если чьё-то время известно приблизительно, уточните его в карте — " +
                "или сверяйте прочитанное с тем, что видите в жизни." +
                if (edges.isNotEmpty()) " У вас двоих время стоит как раз у такой " +
                    "границы — соседний вариант в «Как это устроено»." else ""
            Text(approx, color = Palette.textMuted, fontSize = 12.sp, lineHeight = 16.sp)
            Texted(FractalTexts.sum(FractalTexts.level(body, back, mindOut, mindIn, shared)))

            // сводка
            if (body != null && back != null) {
                // Summary rows need both directions of a side. both() merges equal directions into
                // one phrase; for example, SAME and SAME gives "в обе стороны — узнавание".
                Fact("Тело", both(body.match, back.match, otherLabel, BODY_WORDS))
            }
            if (mindOut != null && mindIn != null) {
                Fact("Ум", both(mindOut.match, mindIn.match, otherLabel, MIND_WORDS))
            }
            // sameVariable is checked before oppositeVariable. If neither holds, the row shows how
            // many of the four arrows match, for example "общего 2 из 4".
            Fact(
                "Переменная",
                when {
                    shared.sameVariable -> "одна и та же"
                    shared.oppositeVariable -> "противоположная — дополняете друг друга"
                    else -> "общего ${shared.shared.size} из 4"
                },
            )

            // тексты
            if (body != null && back != null) {
                Section("Узнают ли друг друга ваши тела", "fractal") {
                    TextStory(
                        FractalTexts.body(body, mine = true),
                        null to FractalTexts.body(back, mine = false),
                        null to if (body.match == KinMatch.SAME && back.match == KinMatch.SAME) {
                            FractalTexts.bodyMutual
                        } else null,
                    )
                }
            }
            if (mindOut != null && mindIn != null) {
                Section("Слышите ли вы друг друга", "fractal") {
                    TextStory(
                        FractalTexts.mind(mindOut, mine = true),
                        null to FractalTexts.mind(mindIn, mine = false),
                        null to if (mindOut.match == KinMatch.SAME && mindIn.match == KinMatch.SAME) {
                            FractalTexts.mindMutual
                        } else null,
                    )
                }
            }
            if (body != null && back != null) {
                Section("Как вы сближаетесь", "fractal") {
                    TextStory(
                        FractalTexts.gate(body.gate, mine = true),
                        "Как сближается $otherLabel" to FractalTexts.gate(back.gate, mine = false),
                    )
                }
            }
            Section("Что у вас общего", "fractal") {
                val text = PeopleTexts.ground(shared)
                // The first text leads the story, and each remaining text is paired with a null
                // label and spread into TextStory's vararg.
                TextStory(text.first(), *text.drop(1).map { null to it }.toTypedArray())
            }
            Section("Как это проверить", "fractal") { Texted(FractalTexts.check) }
            Section("Как это устроено", "fractal") {
                Texted(FractalTexts.how)
                Text("Ваш расклад", color = Palette.text, fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp))
                // Each of these rows needs only its own non-null result, unlike the summary above,
                // which requires both directions.
                body?.let {
                    Fact("Тело: ваш узел связи дизайна → $otherLabel, база Солнца дизайна",
                        kinFact(Side.DESIGN, it.link, it.sun, it.match))
                }
                back?.let {
                    Fact("Тело: $otherLabel, узел связи дизайна → ваша база Солнца дизайна",
                        kinFact(Side.DESIGN, it.link, it.sun, it.match))
                }
                mindOut?.let {
                    Fact("Ум: ваш узел связи личности → $otherLabel, база Солнца личности",
                        kinFact(Side.PERSONALITY, it.link, it.sun, it.match))
                }
                mindIn?.let {
                    Fact("Ум: $otherLabel, узел связи личности → ваша база Солнца личности",
                        kinFact(Side.PERSONALITY, it.link, it.sun, it.match))
                }
                body?.let { Fact("Ворота вашего узла связи дизайна", gateName(it.gate)) }
                back?.let { Fact("$otherLabel: ворота узла связи дизайна", gateName(it.gate)) }
                // Boundary rows come in edgeLines' order: body out, body in, mind out, mind in.
                edges.forEach { (head, line) -> Fact(head, line) }
                Fact(
                    "Общие стрелки переменной",
                    if (shared.shared.isEmpty()) "ни одной"
                    else "${shared.shared.size} из 4: " +
                        shared.shared.joinToString { s -> ARROWS.getValue(s) },
                )
            }

        }
    }
}

/**
 * Builds up to four boundary rows, one for each direction whose kinship has a non-null shift. Null
 * directions and directions without a shift are dropped by filterNotNull. Rows for your outgoing
 * directions are labelled with the other person's name, and rows for incoming ones with "Ваше
 * время".
 */
private fun edgeLines(
    name: String,
    bodyOut: BodyKin?,
    bodyIn: BodyKin?,
    mindOut: MindKin?,
    mindIn: MindKin?,
): List<Pair<String, String>> {
    val shift = "Время"
    val mine = "Ваше время"
    val out: List<Pair<String, String>?> = listOf(
        bodyOut?.shift?.let { s ->
            edge("$shift · $name у границы", "тело, вы → $name", s,
                bodyOut.shiftMatch, BODY_WORDS)
        },
        bodyIn?.shift?.let { s ->
            edge("$mine у границы", "тело, $name → вы", s,
                bodyIn.shiftMatch, BODY_WORDS)
        },
        mindOut?.shift?.let { s ->
            edge("$shift · $name у границы", "ум, вы → $name", s,
                mindOut.shiftMatch, MIND_WORDS)
        },
        mindIn?.shift?.let { s ->
            edge("$mine у границы", "ум, $name → вы", s,
                mindIn.shiftMatch, MIND_WORDS)
        },
    )
    return out.filterNotNull()
}

/** Строка о сдвиге времени у границы: на сколько минут и какая тогда связь. */
private fun edge(
    label: String,
    what: String,
    s: SunBaseShift,
    m: KinMatch?,
    words: Map<KinMatch, String>,
): Pair<String, String> {
    // Positive minutes read as later, while zero or negative minutes read as earlier; for example,
    // minutes = -4 gives "на 4 мин раньше". A null match is worded as NONE.
    val dir = if (s.minutes > 0) "позже" else "раньше"
    return label to
        "на ${abs(s.minutes)} мин $dir: $what — ${words.getValue(m ?: KinMatch.NONE)}"
}

/** Два направления одной стороны: «вы → они: X · они → вы: Y». */
private fun both(out: KinMatch, back: KinMatch, name: String, words: Map<KinMatch, String>): String =
    if (out == back) "в обе стороны — ${words.getValue(out)}"
    else "вы → $name: ${words.getValue(out)} · $name → вы: ${words.getValue(back)}"

/** Запись в расчёте: «имя базы → имя базы · слово-связь». */
private fun kinFact(side: Side, link: Int, sun: Int, m: KinMatch): String {
    // Both ends are named by baseLabel on the same side, with link first and sun second, so the
    // entry reads from the link node to the Sun base.
    val from = baseLabel(side, link)
    val to = baseLabel(side, sun)
    val word = when (m) {
        KinMatch.SAME -> "та же база"
        // Only LINKED adds detail, taken from linkWords with the same side and both bases.
        KinMatch.LINKED -> "прямая связь, ${linkWords(side, link, sun)}"
        KinMatch.NONE -> "без прямой связи"
    }
    return "$from → $to · $word"
}

/** Врата узла: номер и короткий заголовок, если текст есть. */
internal fun gateName(g: Int): String {
    // Keeps the part of the title before the first ". " and drops a leading "Ворота "; a title
    // without ". " is kept whole. When the gate has no content, only the number is returned, for
    // example "12".
    val title = Content.gate(g)?.title?.substringBefore(". ")?.removePrefix("Ворота ")
    return "$g" + (if (title != null) " · $title" else "")
}

/** Сколько сохранённых карт связаны с вами фракталом — по уровням; нажатие открывает выбор человека. */
@Composable
private fun AmongCharts(view: ChartView, selfId: String?, onClick: () -> Unit) {
    // The state starts as null and is keyed only on selfId. When selfId is null the producer
    // returns at once, so the value stays null and nothing is drawn.
    val counts by produceState<Map<FractalLevel, Int>?>(null, selfId) {
        val id = selfId ?: return@produceState
        // Loading and scanning saved charts runs on Dispatchers.Default. The open chart is
        // excluded by id, and the scan results are counted per level.
        value = withContext(Dispatchers.Default) {
            val others = Storage.load().filter { it.id != id }
            FractalScan.of(view.chart, id, others).values.groupingBy { it.level }.eachCount()
        }
    }
    val map = counts ?: return
    // Levels appear in this fixed order, and a level without a count is omitted; for example,
    // {BODY=2, FULL=1} becomes "полный фрактал — 1 · тело — 2".
    val parts = listOf(
        FractalLevel.FULL to "полный фрактал",
        FractalLevel.BOTH to "тело и ум",
        FractalLevel.BODY to "тело",
        FractalLevel.MIND to "ум",
    ).mapNotNull { (level, label) -> map[level]?.let { "$label — $it" } }
    // If none of the listed levels has a count, the whole line is hidden.
    if (parts.isEmpty()) return
    // Tapping the line calls onClick, which FractalTab wires to its onBack.
    Text(
        "Среди ваших карт: " + parts.joinToString(" · ") +
            ". Кто именно — в списке выбора человека ›",
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        color = Palette.side(Side.PERSONALITY), fontSize = 13.sp, lineHeight = 18.sp,
    )
}
