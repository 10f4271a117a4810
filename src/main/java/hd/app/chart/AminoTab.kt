/*
 * Builds the amino-acid tab for one gate: it looks up the family of gates whose codons give the
 * same amino acid, then shows a header, a bodygraph with the family highlighted, one row per
 * family gate and generated explanatory paragraphs. AminoTab lays these out top to bottom. The map
 * and the rows share one open callback, which ignores the current gate and otherwise passes a new
 * GateRequest to onRequest. subtitle, mapCaption and facts build their text from Mandala, Wheel,
 * CHANNELS and GATE_CENTER lookups, and numbers formats lists of line numbers. Maps keyed by
 * family size or line index are read with getValue, so a key they lack throws.
 */
package hd.app.chart

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.bodygraph.Bodygraph
import hd.app.data.ChartView
import hd.app.data.Content
import hd.app.data.Mandala
import hd.app.data.Quarter
import hd.app.theme.Palette
import hd.app.theme.Sizes
import hd.engine.CHANNELS
import hd.engine.Center
import hd.engine.GATE_CENTER
import hd.engine.Wheel
import kotlin.comparisons.minOf

/** Заголовок-подпись блока. */
const val AMINO_HOW = "Как гексаграмма становится кодоном"

/** Доля ширины, которую занимает карта семьи. */
private const val MAP_SHARE = 0.68f

/** Справочный блок про кодоны, один на все гексаграммы. */
val AMINO_HOW_TEXT = listOf(
    "Гексаграмма читается тремя парами линий снизу вверх, и каждая пара — " +
        "буква генетического кода: две сплошные — A, сплошная и над ней разорванная — C, " +
        "разорванная и над ней сплошная — G, две разорванные — U. Три буквы — кодон, " +
        "кодон задаёт аминокислоту. Гексаграмм 64, и кодонов тоже 64.",
    "Эта химия общая для всех людей, а не черта вашей карты: в карте отпечаталась " +
        "только её часть.",
)

/** Сколько ворот в семье — для подписи под заголовком. */
private val GATES_COUNT = mapOf(
    1 to "одни ворота",
    2 to "двое ворот",
    3 to "трое ворот",
    4 to "четверо ворот",
    6 to "шесть ворот",
)

/** Начало фразы о том, что все кодоны семьи дают одну аминокислоту. */
private val ALL_CODONS = mapOf(2 to "Оба кодона", 3 to "Все три кодона", 4 to "Все четыре кодона", 6 to "Все шесть кодонов")

/** «Различаются только первой линией». */
private val ORDINAL_BY = mapOf(
    1 to "первой", 2 to "второй", 3 to "третьей",
    4 to "четвёртой", 5 to "пятой", 6 to "шестой",
)

/** Название каждого центра. */
val CENTER_NAMES = mapOf(
    Center.HEAD to "головной центр",         Center.AJNA to "аджна",
    Center.THROAT to "горловой центр",       Center.G to "центр Джи",
    Center.HEART to "сердечный центр",       Center.SPLEEN to "селезёночный центр",
    Center.SOLAR_PLEXUS to "солнечное сплетение", Center.SACRAL to "сакральный центр",
    Center.ROOT to "корневой центр",
)

/** Высота строки для подписей. */
private val LINE = 18.sp

/**
 * Вкладка «Аминокислота»: семья ворот, чьи кодоны задают ту же аминокислоту, что и [gate],
 * — карта семьи, список ворот и пояснения.
 *
 * Клик по другим воротам семьи открывает их через [onRequest].
 */
@Composable
fun AminoTab(view: ChartView, gate: Int, onRequest: ((GateRequest) -> Unit)?) {
    // The family is remembered per gate, so recompositions for the same gate reuse the list.
    val family = remember(gate) { Mandala.family(gate) }
    val stop = Mandala.isStop(gate)
    // Remembered on all three inputs so FamilyMap and FamilyRow receive a stable lambda. A click
    // on the current gate, or any click while onRequest is null, does nothing.
    val open = remember(view, gate, onRequest) {
        { g: Int -> if (g != gate) onRequest?.invoke(GateRequest(view, g, null, wheel = true)) }
    }

    // Stop codons get a fixed heading because they have no amino-acid name to show.
    Text(
        if (stop) "Стоп-кодоны" else Mandala.aminoRu(gate),
        color = Palette.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold,
    )
    // family.size must be 1, 2, 3, 4 or 6, the keys of GATES_COUNT, or subtitle throws.
    Text(
        subtitle(gate, family.size),
        modifier = Modifier.padding(top = 4.dp), fontSize = 13.sp, color = Palette.textMuted,
    )

    FamilyMap(view, family, open)

    Text(mapCaption(gate), color = Palette.textMuted, fontSize = 12.sp, lineHeight = LINE)

    HorizontalDivider(
        modifier = Modifier.padding(vertical = 14.dp), color = Palette.outline,
    )

    // The selected row is built with clickable disabled, so only other gates reach open from the
    // list.
    for (g in family) {
        FamilyRow(view, g, selected = g == gate) { open(g) }
    }

    Heading("Что их роднит")
    facts(gate, family).forEach { Paragraph(it) }

    Heading(AMINO_HOW)
    AMINO_HOW_TEXT.forEach { Paragraph(it) }
}

/** Подпись под картой семьи: что выделено яркостью и что цветом. */
fun mapCaption(gate: Int): String {
    // Only the word for what is bright changes between stop and amino-acid families. The colour
    // half of the sentence is the same.
    val what = if (Mandala.isStop(gate)) "Ярко — ворота стоп-кодонов" else "Ярко — ворота этой аминокислоты"
    return "$what, цветом — те из них, что есть в вашей карте."
}

/** Короткая подпись под заголовком. */
fun subtitle(gate: Int, count: Int): String = buildList {
    // Parts are joined with " · ". For example, a non-start gate in a family of four gives
    // "Аминокислота · четверо ворот".
    add(if (Mandala.isStop(gate)) "Аминокислоты нет" else "Аминокислота")
    // A start codon inserts a middle part between the first part and the gate count.
    if (Mandala.isStart(gate)) add("старт-кодон")
    add(GATES_COUNT.getValue(count))
}.joinToString(" · ")

/** Бодиграф, на котором выделены ворота семьи; клик по воротам семьи открывает их. */
@Composable
private fun FamilyMap(view: ChartView, family: List<Int>, open: (Int) -> Unit) {
    // The graph is rebuilt only when the view or the family changes. The family is passed as a set
    // for membership checks.
    val graph = remember(view, family) { FamilyGraph(view, family.toSet()) }
    BoxWithConstraints(
        Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 6.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The width is capped by Sizes.chartMax and then scaled. For example, with maxWidth 400dp
        // and a cap of 360dp, the width is 360 × 0.68 = 244.8dp, and the height is that times the
        // fixed ratio below.
        val width = minOf(maxWidth, Sizes.chartMax) * MAP_SHARE
        // Высота — по пропорциям бодиграфа.
        Bodygraph(
            graph,
            Modifier.size(width, width * 1.7460227f),
            onGate = { g -> if (g in family) open(g) },
        )
    }
}

/** Строка выбора: номер, название, кодон и чей центр — и клетка для перехода. */
@Composable
private fun FamilyRow(view: ChartView, gate: Int, selected: Boolean, onClick: () -> Unit) {
    // Keeps the title up to the first ". ", or the whole title if it has none. A missing gate or
    // title gives null, which listOfNotNull drops from the row's first line.
    val name = Content.gate(gate)?.title?.substringBefore(". ")
    // Only activations on sides the view shows are kept, so the planet marks follow the view's
    // side selection.
    val acts = view.chart.activations.filter { it.gate == gate && view.shows(it.side) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !selected, onClick = onClick)
            .padding(vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Hexagram(gate, color = if (selected) Palette.text else Palette.textMuted)
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(
                listOfNotNull(gate.toString(), name).joinToString(" · "),
                color = Palette.text, fontSize = 15.sp, lineHeight = LINE,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            )
            // GATE_CENTER is indexed by gate − 1, so gate numbers here are 1-based.
            Text(
                "кодон ${Mandala.codon(gate)} · ${CENTER_NAMES.getValue(GATE_CENTER[gate - 1])}",
                fontSize = 12.sp, color = Palette.textMuted,
            )
        }
        // Планеты карты, активирующие эти ворота на видимых сторонах.
        Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
            acts.forEach { a -> PlanetMark(a.planet, Palette.side(a.side)) }
        }
    }
}

@Composable
private fun Heading(title: String) {
    Text(
        title, modifier = Modifier.padding(top = 18.dp, bottom = 6.dp),
        color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
    )
}

@Composable
private fun Paragraph(text: String) {
    Text(text, modifier = Modifier.padding(bottom = 8.dp), color = Palette.text, fontSize = 14.sp, lineHeight = 20.sp)
}

/**
 * Короткие абзацы о том, что роднит семью: кодоны, общие линии, центры,
 * каналы и место на колесе.
 */
fun facts(gate: Int, family: List<Int>): List<String> {
    val size = family.size
    // Order matters: the stop and start cases win over the size checks. The else branch only sees
    // sizes above 1, so ALL_CODONS needs entries for 2, 3, 4 and 6.
    val intro = when {
        Mandala.isStop(gate) -> "Аминокислоты у этих кодонов нет: на них чтение гена останавливается."
        Mandala.isStart(gate) -> "С этого кодона начинается чтение любого гена. Других кодонов у этой аминокислоты нет."
        size == 1 -> "Других кодонов у этой аминокислоты нет — ворота одни."
        else -> "${ALL_CODONS.getValue(size)} дают одну аминокислоту."
    }

    // A single gate has nothing to compare lines against, so this paragraph becomes null and is
    // dropped.
    val lines = if (size == 1) null else {
        val shared = Mandala.commonLines(family)
        // differ is the complement of the shared lines within 1..6. For example, shared [1,2,3,4]
        // gives differ [5,6] and the text "Линии 1–4 у всех одинаковы, различаются 5 и 6", plus
        // the third-letter sentence because no differing line is below 5.
        val differ = (1..6).filter { it !in shared }
        val where = when {
            shared.isEmpty() -> "Общей линии у этих гексаграмм нет ни одной: роднит их только код."
            // A single differing line is named by ordinal instead of by number.
            differ.size == 1 -> "Гексаграммы различаются только ${ORDINAL_BY.getValue(differ[0])} линией."
            else -> "Линии ${numbers(shared)} у всех одинаковы, различаются ${numbers(differ)}."
        }
        where + if (shared.isNotEmpty() && differ.none { it < 5 })
            " Линии 5–6 — третья буква кода, и на аминокислоту она здесь не влияет." else ""
    }

    // groupBy keeps the centers in the order their first gate appears in the family.
    val byCenter = family.groupBy { GATE_CENTER[it - 1] }
    val centers = "В бодиграфе: " + byCenter.entries.joinToString("; ") { (center, gates) ->
        "${CENTER_NAMES.getValue(center)} — ${gates.joinToString(", ")}"
    } + "."

    // Only channels with both ends inside the family count as bridging it.
    val bridged = CHANNELS.filter { family.contains(it.a) && family.contains(it.b) }
    val channels = if (size == 1) null else if (bridged.isEmpty())
        "Каналом друг с другом они не соединены — в бодиграфе эту связь не видно."
    else {
        // Другие каналы, оба конца которых дают одну аминокислоту.
        val others = CHANNELS.filter { Mandala.aminoRu(it.a) == Mandala.aminoRu(it.b) && it !in bridged }
        // Each bridging channel is listed. Other same-amino channels, compared by aminoRu text,
        // are then appended as "a-b" pairs, or the sentence just ends with a full stop.
        bridged.joinToString("; ") { "${it.a} и ${it.b} соединены каналом" } +
            if (others.isEmpty()) "."
            else " — внутри одной аминокислоты так бывает ещё только у " +
                others.joinToString(" и ") { "${it.a}-${it.b}" } + "."
    }

    // Положение на колесе — чтобы было видно, какие именно ворота этой аминокислоты
    // стоят рядом, а какие порознь.
    val groups = family.groupBy { Mandala.faceOf(Wheel.wheelIndex(it)) }.values.toList()
    // The quarter is read from the first gate of the group only.
    fun where(gates: List<Int>) = "в четверти " +
        "${Quarter.OF[Mandala.quarterOf(Wheel.wheelIndex(gates.first()))]}"
    // Groups are formed by Mandala.faceOf of each gate's wheel index. One group of four is
    // described as a consecutive run, and any other single group as one block of four.
    val wheel = when {
        size == 1 -> "На колесе — ${where(family)}."
        groups.size == 1 && size == 4 -> "На колесе — четверо ворот подряд, ${where(family)}."
        groups.size == 1 -> "На колесе — в одной четвёрке ворот, ${where(family)}."
        else -> "На колесе — в двух местах: ${groups.joinToString("; ") { "${it.joinToString(", ")} — ${where(it)}" }}."
    }

    // A single-gate family yields three paragraphs, because lines and channels are null for it.
    return listOfNotNull(intro, lines, centers, channels, wheel)
}

/**
 * Expects a non-empty list in ascending order, since runs are detected by comparing each number
 * with the previous one. For example, [1,2,3,5] gives runs [1,2,3] and [5], which become "1–3 и
 * 5". An empty list makes parts.last() throw.
 */
private fun numbers(lines: List<Int>): String {
    // Три и больше подряд идущих — диапазоном, остальные — по одной.
    val runs = lines.fold(mutableListOf<MutableList<Int>>()) { acc, n ->
        if (acc.isNotEmpty() && acc.last().last() == n - 1) acc.last().add(n) else acc.add(mutableListOf(n))
        // fold needs the accumulator returned on every step, because add on a list does not return
        // it.
        acc
    }
    val parts = runs.flatMap {
        if (it.size >= 3) listOf("${it.first()}–${it.last()}") else it.map { n -> n.toString() }
    }
    // One part is returned as it is. Otherwise the last part is joined with " и " and the earlier
    // ones with commas, so [5,6] gives "5 и 6".
    return parts.singleOrNull() ?: (parts.dropLast(1).joinToString(", ") + " и " + parts.last())
}
