/*
 * Draws a scheme onto a Compose canvas: one centre node, its corner nodes, labelled arrowed sides
 * between corners, and plain lines from each corner to the centre. draw first lays out every node
 * with place, which measures its texts and returns boxes for the whole block, its head row and its
 * number circle. Edges and lines are then anchored to those boxes, and blocks are painted last so
 * they cover line ends. The node numbered sun, and any side or line touching it, use the accent
 * colour and the thicker stroke.
 */
package hd.app.chart

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import hd.app.theme.Fonts
import kotlin.math.abs
import kotlin.math.max

/** Зазор между блоками и линиями схемы (как GAP в BaseScheme.kt, там он приватный). */
private val GAP = 4.dp

/**
 * sun is the number of the highlighted node, or null for none; numbers in linked get only an
 * accent outline and number.
 */
internal class SchemePainter(
    val scope: DrawScope,
    val measurer: TextMeasurer,
    val colors: SchemeColors,
    val sun: Int?,
    val linked: Set<Int>,
) {
    fun draw(scheme: Scheme) {
        val w = scope.size.width
        val h = scope.size.height
        val center = scheme.center
        val placed = place(center, w / 2f, top = null, rowY = h / 2f)
        // Even indices sit at 18% of the width and odd ones at 82%; indices 0 and 1 are pinned to
        // the top edge, and later ones fall through to bottom alignment in place.
        val corners = scheme.corners.mapIndexed { i, base ->
            val x = w * if (i % 2 == 0) 0.18f else 0.82f
            if (i < 2) place(base, x, top = 0f, rowY = null) else place(base, x, rowY = null, top = null)
        }
        val gap = scope.toPx(GAP)

        // from and to index into corners: 0→1 runs along the head rows, while 0→2 runs from the
        // bottom of block 0 to the top of block 2.
        scheme.sides.forEach { (from, to, label) ->
            val a = corners[from]
            val b = corners[to]
            val active = sun == a.base.number || sun == b.base.number
            // Соседние углы соединяются по строке, остальные — по вертикали между блоками
            if (from + 1 == to) {
                edge(
                    Offset(a.row.right + gap, a.circle.y),
                    Offset(b.row.left - gap, b.circle.y),
                    label,
                    active,
                )
            } else {
                edge(
                    Offset(a.block.center.x, a.block.bottom + gap),
                    Offset(b.block.center.x, b.block.top - gap),
                    label,
                    active,
                )
            }
        }

        corners.forEach {
            val active = sun == placed.base.number || sun == it.base.number
            val a = it.row.center
            val b = placed.row.center
            val d = b - a
            // exitAt's results are used as fractions of d that trim the segment at each block
            // grown by gap; nothing is drawn once the trimmed ends cross.
            val start = exitAt(a, b, it.block.inflate(gap))
            val end = 1f - exitAt(b, a, placed.block.inflate(gap))
            if (end > start) line(a + d * start, a + d * end, active)
        }
        (corners + placed).forEach(::block)
    }

    private fun place(base: SchemeBase, x: Float, top: Float?, rowY: Float?): Placed {
        val circle = scope.toPx(NUMBER_RADIUS)
        // Measured with the same style block uses, so the layout width matches the drawn name,
        // including the accent variant for sun.
        val name = measurer.measure(base.name, nameStyle(sun == base.number))
        val note = base.notes.map { measurer.measure(it, noteStyle()) }
        // Head row width is the circle diameter plus NAME_GAP plus the name; e.g. radius 10px, gap
        // 6px and name 80px give 106px.
        val row = scope.toPx(NAME_GAP) + 2f * circle + name.size.width
        val head = max(2f * circle, name.size.height.toFloat())
        val width = max(row, note.maxOfOrNull { it.size.width.toFloat() } ?: 0f)
        val height = head + note.sumOf { it.size.height }
        // Keeps the block inside the canvas: on a 1000px canvas, a 400px-wide block asked for x =
        // 180 moves to cx = 200.
        val cx = x.coerceIn(width / 2f, scope.size.width - width / 2f)
        // An explicit top wins; otherwise rowY centres the head row on it; with neither, the
        // block's bottom meets the canvas bottom.
        val y = top ?: rowY?.let { it - head / 2f } ?: (scope.size.height - height)
        val rowBox = Rect(cx - row / 2f, y, cx + row / 2f, y + head)
        return Placed(
            base,
            Rect(cx - width / 2f, y, cx + width / 2f, y + height),
            rowBox,
            Offset(rowBox.left + circle, rowBox.center.y),
        )
    }

    /**
     * Gives these helpers the scope's density outside a DrawScope lambda.
     */
    private fun DrawScope.toPx(d: Dp) = d.toPx()

    private fun DrawScope.toPx(t: TextUnit) = t.toPx()

    private fun style(size: TextUnit, color: Color, weight: FontWeight = FontWeight.Normal) =
        TextStyle(color = color, fontSize = size, fontWeight = weight, fontFamily = Fonts.family)

    private fun nameStyle(active: Boolean) =
        style(13.sp, if (active) colors.accent else colors.text, FontWeight.SemiBold)

    private fun noteStyle() = style(10.sp, colors.muted)

    private fun block(item: Placed) {
        val r = scope.toPx(NUMBER_RADIUS)
        val active = sun == item.base.number
        val linkedNode = item.base.number in linked
        val stroke = scope.toPx(STROKE)
        // A filled circle marks sun; otherwise the outline radius r − stroke/2 keeps the stroke's
        // outer edge at r.
        if (active) scope.drawCircle(colors.accent, r, item.circle)
        else scope.drawCircle(
            if (linkedNode) colors.accent else colors.line,
            r - stroke / 2f,
            item.circle,
            style = Stroke(stroke),
        )
        val value = measurer.measure(
            item.base.number.toString(),
            style(NUMBER_TEXT, if (active) colors.background else if (linkedNode) colors.accent else colors.muted, FontWeight.Bold),
        )
        // Смещение, чтобы цифры оказались по центру круга
        val base = (value.firstBaseline - scope.toPx(NUMBER_TEXT) * 0.7f + value.firstBaseline) / 2f
        // base reduces to firstBaseline − 0.35 × font size, so the baseline lands 0.35 font size
        // below the circle centre; e.g. baseline 9px and size 10px give 5.5.
        scope.drawText(value, topLeft = Offset(item.circle.x - value.size.width / 2f, item.circle.y - base))

        val title = measurer.measure(item.base.name, nameStyle(active))
        scope.drawText(title, topLeft = Offset(item.circle.x + r + scope.toPx(NAME_GAP), item.row.center.y - title.size.height / 2f))
        // Notes stack under the head row, each centred on the block, matching the heights place
        // summed.
        var y = item.row.bottom
        item.base.notes.forEach {
            val text = measurer.measure(it, noteStyle())
            scope.drawText(text, topLeft = Offset(item.block.center.x - text.size.width / 2f, y))
            y += text.size.height
        }
    }

    private fun edge(start: Offset, end: Offset, name: String, active: Boolean) {
        val delta = end - start
        val length = delta.getDistance()
        // Also keeps the division below from dividing by zero.
        if (length <= 0f) return
        val direction = delta / length
        val label = measurer.measure(name, style(EDGE_TEXT, if (active) colors.accent else colors.muted))
        val center = start + delta / 2f
        // Space kept clear for the label along the edge: half its width on a mostly horizontal
        // edge, half its height otherwise, plus LABEL_GAP.
        val half = (if (abs(delta.x) > abs(delta.y)) label.size.width else label.size.height) / 2f +
            scope.toPx(LABEL_GAP)
        // Too short to clear the label: no shaft is drawn, but both arrowheads and the label still
        // are.
        if (length / 2 > half) {
            line(start, center - direction * half, active)
            line(center + direction * half, end, active)
        }
        arrow(start, -direction, active)
        arrow(end, direction, active)
        scope.drawText(label, topLeft = center - Offset(label.size.width / 2f, label.size.height / 2f))
    }

    private fun line(start: Offset, end: Offset, active: Boolean) {
        scope.drawLine(
            if (active) colors.accent else colors.line,
            start,
            end,
            scope.toPx(if (active) LINKED_STROKE else STROKE),
            StrokeCap.Round,
        )
    }

    private fun arrow(tip: Offset, dir: Offset, active: Boolean) {
        val size = scope.toPx(ARROW)
        // dir is a unit vector; with size 10 and dir (1, 0), the two strokes run from the tip to
        // 10px back and 5.5px to either side.
        val side = Offset(-dir.y, dir.x) * (size * 0.55f)
        val back = tip - dir * size
        line(tip, back + side, active)
        line(tip, back - side, active)
    }
}
