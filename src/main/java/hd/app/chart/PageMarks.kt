package hd.app.chart

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import hd.engine.Planet
import hd.engine.Side
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray


/**
 * Печатная разметка: композиция размечает узлы именованными тегами семантики.
 *
 * Метки вешаются только в печатном прогоне: вне [LocalPageMarks] эти модификаторы — пустой пас.
 * Раскрытые складки отмечаются в [opened].
 */
data class PageMarks(
    val opened: MutableSet<String> = mutableSetOf(),
    /** Складки, отмеченные как одиночные. */
    val single: MutableSet<String> = mutableSetOf(),
)
/**
 * Null outside the print pass, so every modifier below returns its receiver unchanged and FoldEnd
 * emits nothing.
 */
val LocalPageMarks = staticCompositionLocalOf<PageMarks?> { null }

val FoldStart = SemanticsPropertyKey<String>("HdFoldStart")
val FoldStop  = SemanticsPropertyKey<String>("HdFoldStop")
val PictureMark = SemanticsPropertyKey<String>("HdPicture")
val LinkMark = SemanticsPropertyKey<String>("HdLink")

/**
 * Начало покрытия складки: метит узел id складки; при [opened] или [single] id попадает
 * в соответствующий набор [PageMarks].
 */
@Composable
fun Modifier.foldStart(id: String, opened: Boolean = false, single: Boolean = false): Modifier {
    val marks = LocalPageMarks.current ?: return this
    // Ids are only ever added during composition; a repeated id collapses into one set entry.
    if (opened) marks.opened += id
    if (single) marks.single += id
    // Keyed on id so recomposition keeps the same lambda instance while the id is unchanged.
    val mark = remember<SemanticsPropertyReceiver.() -> Unit>(id) { { set(FoldStart, id) } }
    return semantics(properties = mark)
}

/** Конец покрытия складки — невидимый маркер с id складки. */
@Composable
fun FoldEnd(id: String) {
    // Outside the print pass no Box is emitted at all, so layout differs from the print pass.
    if (LocalPageMarks.current == null) return
    val mark = remember<SemanticsPropertyReceiver.() -> Unit>(id) { { set(FoldStop, id) } }
    Box(Modifier.semantics(properties = mark))
}

/**
 * Иллюстрация заданного рода: род и данные едут одной строкой JSON в [PictureMark].
 */
@Composable
fun Modifier.picture(kind: String, data: JsonObjectBuilder.() -> Unit): Modifier {
    if (LocalPageMarks.current == null) return this
    // The kind goes under "k" before the caller's fields; the string itself is the remember key.
    val json = buildJsonObject { put("k", kind); data() }.toString()
    val mark = remember<SemanticsPropertyReceiver.() -> Unit>(json) { { set(PictureMark, json) } }
    return semantics(properties = mark)
}

/** Внутристраничный линк: данные ссылки едут одной строкой JSON в [LinkMark]. */
@Composable
fun Modifier.linkTo(data: JsonObjectBuilder.() -> Unit): Modifier {
    if (LocalPageMarks.current == null) return this
    val json = buildJsonObject { data() }.toString()
    val mark = remember<SemanticsPropertyReceiver.() -> Unit>(json) { { set(LinkMark, json) } }
    return semantics(properties = mark)
}

/** Линк на вкладку, при необходимости с id складки. */
@Composable
fun Modifier.tabLink(tab: String, fold: String? = null): Modifier =
    linkTo { put("tab", tab); if (fold != null) put("fold", fold) }

/** Линк на парную вкладку, при необходимости с id складки. */
@Composable
fun Modifier.pairLink(tab: String, fold: String? = null): Modifier =
    linkTo { put("pair", tab); if (fold != null) put("fold", fold) }

/** Линк на ворота планеты со стороной: «d» — дизайн, иначе «p». */
@Composable
fun Modifier.gateLink(planet: Planet, side: Side): Modifier =
    linkTo { put("gate", planet.name); put("side", if (side == Side.DESIGN) "d" else "p") }

/** Цвет как #RRGGBB без альфы. */
fun Color.hex(): String =
    "#%06X".format(toArgb() and 0xFFFFFF)

/** Обрезка к [0, 1] и округление до четырёх знаков. */
fun frac(x: Double) = ((x.coerceIn(0.0, 1.0) * 10000).roundToInt()) / 10000.0

/** Иконка планеты заданного цвета. */
@Composable
fun Modifier.planetPicture(planet: Planet, glow: Color): Modifier =
    picture("planet") { put("pl", planet.name); put("c", glow.hex()) }

/** Точка заданного цвета. */
@Composable
fun Modifier.dotPicture(glow: Color): Modifier =
    picture("dot") { put("c", glow.hex()) }

/** Полоса с цветными сегментами, делениями и необязательной риской текущего положения. */
@Composable
fun Modifier.stripPicture(
    fg: Color, segments: List<Triple<Double, Double, Color>>, ticks: Int,
    risk: Double?, mark: Color, left: Int,
): Modifier = picture("strip") {
    // The fg colour travels under the key "bg".
    put("bg", fg.hex())
    put("left", left)
    putJsonArray("seg") {
        // Each segment becomes [l, r, colour] with ends clamped and rounded, e.g. 0.123456 gives
        // 0.1235 and 1.7 gives 1.0.
        for ((l, r, c) in segments) addJsonArray { add(frac(l)); add(frac(r)); add(c.hex()) }
    }
    // A ticks value of 0 or 1 is left out.
    if (ticks > 1) put("ticks", ticks)
    // The mark colour is sent only with a position; without risk it is dropped.
    if (risk != null) { put("now", frac(risk)); put("mark", mark.hex()) }
}

/** Шкала подписей с отступами слева и справа; [mainline] делает её жирной. */
@Composable
fun Modifier.scalePicture(labels: List<String>, mainline: Boolean, daylight: Int, darkness: Int): Modifier =
    picture("scale") {
        putJsonArray("t") { for (s in labels) add(s) }
        // "bold" is present only when true.
        if (mainline) put("bold", true)
        // daylight is sent as "left" and darkness as "right".
        put("left", daylight); put("right", darkness)
    }
