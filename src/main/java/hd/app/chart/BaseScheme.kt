/*
 * Draws the base diagrams for each side of the chart and supplies the text helpers that describe
 * those bases. `OrientationSchemes` picks the sides to show, and for each one stacks a title, an
 * optional note about the Sun sitting near a base boundary, the diamond from `BaseScheme`, and
 * `SideQuadrant`. Two fixed `Scheme` values, chosen by `schemeOf`, give the diagram and
 * `baseLabel`, `baseNotes`, `linkWords` and `orientationWords` their base numbers, names, notes
 * and edge words. `BaseScheme` works out which bases connect to the Sun's base from the side's
 * matrix and hands them to `SchemePainter`. `exitAt` clips a ray to a rectangle.
 */
package hd.app.chart

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.BaseMatrix
import hd.app.data.ChartView
import hd.app.data.Orientation
import hd.app.data.PlanetRow
import hd.app.data.sunBaseShift
import hd.app.theme.Palette
import hd.engine.Planet
import hd.engine.Side

/** Размеры кружка с номером базы и подписей. */
internal val NUMBER_RADIUS = 9.dp
internal val NUMBER_TEXT = 11.sp
internal val EDGE_TEXT = 10.sp
internal val NAME_GAP = 4.dp

/** Доля геометрии ромба. */
private const val CORNER_X = 0.18f

/** Зазоры и толщины линий. */
private val GAP = 4.dp
internal val LABEL_GAP = 3.dp
internal val STROKE = 1.dp
internal val LINKED_STROKE = 1.5.dp
internal val ARROW = 5.dp

/** Доля разлёта стрелок. */
private const val ARROW_SPREAD = 0.55f

/** Высота цифры относительно диаметра кружка. */
private const val DIGIT_HEIGHT = 0.7f

/** Высота схемы относительно её ширины. */
private const val SCHEME_HEIGHT = 0.58f

/** Схемы баз двух сторон: центр, углы и четыре подписи. */
private val DESIGN_SCHEME = Scheme(
    "Дизайн · механическое поле",
    BaseMatrix.DESIGN,
    SchemeBase(3, "объективная", listOf("траектория")),
    listOf(
        SchemeBase(2, "интегрирующая", listOf("дух")),
        SchemeBase(4, "прогрессивная", listOf("манифестация")),
        SchemeBase(1, "реактивная", listOf("перспективная")),
        SchemeBase(5, "субъективная", listOf("тайминг")),
    ),
    "скорость",
    "материя",
    "позиция",
    "сила",
)

/**
 * Same layout as the design scheme: a centre base, four corner bases, then four edge words. Here
 * each base carries two notes instead of one.
 */
private val PERSONALITY_SCHEME = Scheme(
    "Личность · поле света",
    BaseMatrix.PERSONALITY,
    SchemeBase(5, "личность", listOf("пространство", "я думаю")),
    listOf(
        SchemeBase(2, "эволюция", listOf("разум", "я помню")),
        SchemeBase(4, "дизайн", listOf("эго", "я создаю")),
        SchemeBase(3, "бытие", listOf("тело", "я генетика")),
        SchemeBase(1, "движение", listOf("индивидуальность", "я определяю")),
    ),
    "цивилизация",
    "человечество",
    "земля",
    "трение",
)

/** Схемы баз и квадранты для показанных сторон карты. */
@Composable
fun OrientationSchemes(
    view: ChartView,
    modifier: Modifier = Modifier,
    onSelect: (PlanetRow) -> Unit = {},
    onHover: (PlanetRow) -> Unit = onSelect,
) {
    // The filter keeps design before personality. If the view shows neither side, both are drawn
    // so the column is never empty.
    val sides = listOf(Side.DESIGN, Side.PERSONALITY).filter(view::shows)
        .ifEmpty { listOf(Side.DESIGN, Side.PERSONALITY) }
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(20.dp)) {
        for (side in sides) {
            val scheme = schemeOf(side)
            // Сдвиг времени рождения, если Солнце у границы базы.
            val shiftFact = remember(view.chart, side) { sunBaseShift(view.chart, side) }
            // Passed on to `BaseScheme`, which treats a null base as nothing to highlight.
            val sunBase = view.position(Planet.SUN, side).base
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    scheme.title,
                    color = Palette.side(side),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                if (shiftFact != null) {
                    // The sign picks the word and `abs` prints the size. For example, -7 reads "на
                    // 7 мин раньше". Zero also falls into "раньше", but that text is shown only
                    // when `shiftFact` is not null.
                    val direction = if (shiftFact.minutes > 0) "позже" else "раньше"
                    Text(
                        "Время у границы базы: на ${kotlin.math.abs(shiftFact.minutes)} мин " +
                            "$direction база Солнца — ${shiftFact.base}. Для ориентации нужно " +
                            "время рождения до минуты.",
                        color = Palette.textMuted,
                        fontSize = 11.sp,
                        lineHeight = 15.sp,
                    )
                }
                Spacer(Modifier.height(2.dp))
                BaseScheme(scheme, side, sunBase)
                Spacer(Modifier.height(4.dp))
                SideQuadrant(view, side, onSelect, onHover)
            }
        }
    }
}

/** Схема своей стороны. */
fun schemeOf(side: Side): Scheme = if (side == Side.DESIGN) DESIGN_SCHEME else PERSONALITY_SCHEME

/** Номер и имя базы. */
fun baseLabel(side: Side, base: Int): String {
    val scheme = schemeOf(side)
    // `first` throws `NoSuchElementException` if `base` is not among the scheme's five numbers. In
    // both schemes these are 1 to 5, each used once.
    val pole = (scheme.corners + scheme.center).first { it.number == base }
    return "$base · ${pole.name}"
}

/** Пояснения к базе. */
fun baseNotes(side: Side, base: Int): List<String> {
    val scheme = schemeOf(side)
    // Same lookup as in `baseLabel`, with the same exception for an unknown base number.
    val pole = (scheme.corners + scheme.center).first { it.number == base }
    return pole.notes
}

/** Что связывает две базы: ребро, центр или ничего. */
fun linkWords(side: Side, a: Int, b: Int): String {
    val scheme = schemeOf(side)
    // Unconnected pairs return here. A connected pair that has no named edge is described as
    // linked through the centre.
    if (!scheme.matrix.connected(a, b)) return "без прямой связи"
    return scheme.edgeName(a, b)?.let { "ребро «$it»" } ?: "через центр"
}

/** Описание ориентации словами схемы её стороны. */
fun orientationWords(o: Orientation): String = schemeOf(o.side).describe(o)

/** Ромб баз стороны с выделенной базой Солнца и её связями. */
@Composable
private fun BaseScheme(scheme: Scheme, side: Side, base: Int?) {
    val measurer = rememberTextMeasurer()
    val colors = SchemeColors(
        accent = Palette.side(side),
        line = Palette.faint,
        text = Palette.text,
        muted = Palette.textMuted,
        background = Palette.background,
    )
    // Checks each base 1..5 against the Sun's base using the side's matrix. For example, if base 3
    // connects to 2 and 4, `linked` is {2, 4} and the description ends "связь с 2, 4".
    val linked = if (base == null) emptySet() else (1..5).filter { scheme.matrix.connected(base, it) }.toSet()
    val description = if (base == null) scheme.title else
        "${scheme.title}: ваша база $base, связь с ${linked.sorted().joinToString(", ")}"
    // The canvas height is `SCHEME_HEIGHT` times its width, so a 300 px wide canvas is about 174
    // px tall.
    Canvas(
        Modifier.fillMaxWidth().aspectRatio(1f / SCHEME_HEIGHT)
            .semantics { contentDescription = description },
    ) {
        SchemePainter(this, measurer, colors, base, linked).draw(scheme)
    }
}

/**
 * Доля пути от [from] к [to], на которой луч выходит за границу [rect].
 */
internal fun exitAt(from: Offset, to: Offset, rect: Rect): Float {
    // `t` starts at 1, the target point itself. Along each axis the ray moves on, the distance to
    // the facing side divided by the step caps `t`. For example, from (0,0) to (10,5) with right 4
    // and bottom 10, x gives 0.4 and y gives 2, so `t` is 0.4.
    val d = to - from
    var t = 1f
    if (d.x > 0) t = minOf(t, (rect.right - from.x) / d.x)
    else if (d.x < 0) t = minOf(t, (rect.left - from.x) / d.x)
    if (d.y > 0) t = minOf(t, (rect.bottom - from.y) / d.y)
    else if (d.y < 0) t = minOf(t, (rect.top - from.y) / d.y)
    // If `from` already lies beyond the facing side, the ratio is negative and is clamped to 0. A
    // zero-length ray never changes `t`, so it returns 1.
    return t.coerceIn(0f, 1f)
}
