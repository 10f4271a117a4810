package hd.app.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.abs

/**
 * Лента между двумя кругами: квадратичная дуга start→mid→end, обрезанная
 * по радиусам кругов (и по пилюлям на концах). Путь и кисть кэшируются,
 * пока входные данные не меняются.
 */
internal class Trail : RayShape {
    /**
     * The path is reset and rebuilt only in prepare, and only when the inputs change. When the
     * trail is empty, the old path stays in place, and draw skips it.
     */
    private val path = Path()
    private var brush: Brush? = null
    /**
     * Unspecified never equals a real offset, so the first prepare call always builds the arc.
     */
    private var from = Offset.Unspecified
    private var to = Offset.Unspecified
    private var fromR = 0f
    private var toR = 0f
    private var brushColor = Color.Unspecified
    private var brushAlpha = -1f
    // ── кэш дуги: квадратичная кривая start→mid→end ──
    private var start = Offset.Zero
    private var end = Offset.Zero
    private var mid = Offset.Zero
    override var rayLength = 0f
        private set
    override var rayFrom = 0f
        private set
    override var rayTo = 1f
        private set
    private var empty = true
    // ── полуразмеры пилюль на концах: луч режется о контур пилюли;
    //    Offset.Zero — пилюли нет.
    private var fromPill = Offset.Zero
    private var toPill = Offset.Zero

    /** Режет дугу по радиусам кругов и кэширует путь и поля луча. */
    internal fun prepare(
        from: Offset,
        to: Offset,
        fromR: Float,
        toR: Float,
        fromPill: Offset = Offset.Zero,
        toPill: Offset = Offset.Zero,
    ) {
        // All six inputs must match for the cached path, ray fields and brush to stay valid.
        if (from == this.from && to == this.to && fromR == this.fromR && toR == this.toR &&
            fromPill == this.fromPill && toPill == this.toPill
        ) return
        this.from = from; this.to = to; this.fromR = fromR; this.toR = toR
        this.fromPill = fromPill; this.toPill = toPill
        // The gradient is anchored to start and end, so any change of geometry invalidates it.
        brush = null
        val d = to - from
        val len = d.getDistance()
        // Circles that touch or overlap leave no gap to draw. This check also prevents dividing by
        // a zero length.
        empty = len <= fromR + toR
        if (empty) return
        val dir = d / len
        val s = from + dir * fromR
        val e = to - dir * toR
        start = s; end = e
        val perp = Offset(-dir.y, dir.x)
        // The arc bows sideways by 20% of the visible gap. For example, from (0,0) to (100,0) with
        // both radii 10 gives s=(10,0), e=(90,0), a gap of 80 and mid=(50,16).
        mid = (s + e) / 2f + perp * ((len - fromR - toR) * 0.2f)
        path.reset()
        path.moveTo(s.x, s.y)
        // Control points 0.66 of the way toward mid make the cubic nearly match the quadratic in
        // rayAt, so drawn points and ray points agree.
        val ctrl1 = s + (mid - s) * 0.66f
        val ctrl2 = e + (mid - e) * 0.66f
        path.cubicTo(ctrl1.x, ctrl1.y, ctrl2.x, ctrl2.y, e.x, e.y)
        // длина дуги — сумма хорд по 12 отрезкам
        var prev = s
        var l = 0f
        for (k in 1..12) {
            val p = rayAt(k / 12f)
            // Chords always fall short of the curve, so the sum slightly underestimates the true
            // length.
            l += (p - prev).getDistance()
            prev = p
        }
        rayLength = l
        // вход луча: если начало дуги внутри пилюли, биссекцией ищем t,
        // где дуга выходит из неё; без пилюли — 0
        rayFrom = if (fromPill != Offset.Zero && inside(s, from, fromPill)) {
            // lo starts on the outside side (t=1) and hi on the inside side (t=0). After 10
            // halvings the error is about 1/1024, and returning lo keeps the result just outside
            // the pill.
            var lo = 1f; var hi = 0f
            repeat(10) { val m = (lo + hi) / 2f; if (inside(rayAt(m), from, fromPill)) hi = m else lo = m }
            lo
        } else 0f
        // выход луча: если конец дуги внутри пилюли, биссекцией ищем t,
        // где дуга входит в неё; без пилюли — 1
        rayTo = if (toPill != Offset.Zero && inside(e, to, toPill)) {
            var lo = 0f; var hi = 1f
            repeat(10) { val m = (lo + hi) / 2f; if (inside(rayAt(m), to, toPill)) hi = m else lo = m }
            lo
        } else 1f
    }

    /**
     * The pill is treated as an axis-aligned rectangle with half-sizes pill.x and pill.y. Points
     * exactly on its edge count as outside.
     */
    private fun inside(p: Offset, center: Offset, pill: Offset): Boolean =
        abs(p.x - center.x) < pill.x && abs(p.y - center.y) < pill.y

    override val rayReady: Boolean get() = !empty && from != Offset.Unspecified
    override val rayStart: Offset get() = start
    override val rayOut: Offset get() { val d = mid - start; return d / d.getDistance() } // направление касательной в t=0
    /** Точка дуги при [t]: (1-t)²·start + 2t(1-t)·mid + t²·end. */
    override fun rayAt(t: Float): Offset {
        val u = 1f - t
        return start * (u * u) + mid * (2f * u * t) + end * (t * t)
    }

    fun draw(
        scope: DrawScope,
        from: Offset,
        to: Offset,
        fromR: Float,
        toR: Float,
        color: Color,
        alpha: Float,
        dp: Float,
        haze: Float = 1f,
        fromPill: Offset = Offset.Zero,
        toPill: Offset = Offset.Zero,
    ) {
        // Nearly transparent trails return before prepare, so the cache is not updated for them.
        if (alpha < 0.02f) return
        prepare(from, to, fromR, toR, fromPill, toPill)
        if (empty) return

        // The brush is rebuilt when the colour or alpha changes, or after prepare has cleared it.
        if (brush == null || color != brushColor || alpha != brushAlpha) {
            brushColor = color; brushAlpha = alpha
            // кисть: у начала светлее и плотнее, к цели альфа спадает
            brush = Brush.linearGradient(
                0f to HomeInk.shine(color).copy(alpha = alpha * 0.55f),
                0.5f to color.copy(alpha = alpha * 0.38f),
                1f to color.copy(alpha = alpha * 0.20f),
                start = start, end = end,
            )
        }
        // мягкий широкий ореол по тому же пути, поверх — сама нить
        if (haze > 0f) {
            scope.drawPath(
                path, color.copy(alpha = 0.06f * alpha * haze),
                style = Stroke(width = 5f * dp),
            )
        }
        // By this point the block above has always assigned brush.
        scope.drawPath(path, brush!!, style = Stroke(width = 1f * dp))
    }

    /** Та же дуга в обратном направлении (t=0 у to), без собственного кэша. */
    val back: RayShape = object : RayShape {
        override val rayStart: Offset get() = end
        override val rayOut: Offset get() { val d = mid - end; return d / d.getDistance() }
        override val rayLength: Float get() = this@Trail.rayLength
        override val rayReady: Boolean get() = this@Trail.rayReady
        // The t values are mirrored. For example, rayTo = 0.9 on the forward arc becomes
        // back.rayFrom = 0.1.
        override val rayFrom: Float get() = 1f - this@Trail.rayTo
        override val rayTo: Float get() = 1f - this@Trail.rayFrom
        // This reads the fields of the enclosing Trail, so it always reflects the latest prepare
        // call.
        override fun rayAt(t: Float): Offset = this@Trail.rayAt(1f - t)
    }
}
