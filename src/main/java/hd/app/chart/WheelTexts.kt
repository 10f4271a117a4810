package hd.app.chart

import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import hd.app.data.Mandala
import hd.app.theme.glyph
import hd.engine.Planet

/**
 * Measured wheel labels. Everything is measured once at construction so the
 * wheel can draw the stored [TextLayoutResult]s instead of laying text out again.
 */
internal class WheelTexts(measurer: TextMeasurer, base: TextStyle) {
    private val number = base.copy(fontSize = 12.sp, fontWeight = FontWeight.Normal)

    /** `numbers[g]`/`numbersBold[g]` — gate g (index 0 unused), plain and bold. */
    val numbers = Array(65) { g -> measurer.measure(g.toString(), number) }
    /**
     * Arrays hold 65 entries so a gate number indexes directly. Index 0 is measured too but never
     * read.
     */
    val numbersBold = Array(65) { g -> measurer.measure(g.toString(), number.copy(fontWeight = FontWeight.Bold)) }

    /** `amino[g]` — gate g's amino acid; `null` at index 0. */
    val amino = Array(65) { g ->
        if (g == 0) null else measurer.measure(Mandala.aminoAcid(g), base.copy(fontSize = 8.sp))
    }

    /**
     * One style is shared by faces and facesSplit so both sets of letters match in size.
     */
    private val face = base.copy(fontSize = 10.5.sp, fontWeight = FontWeight.Medium)

    /** Face names, one layout per letter. */
    val faces = Mandala.FACES.map { s -> s.map { measurer.measure(it.toString(), face) } }

    /**
     * Each face name split at its first space into two columns of letter
     * layouts; `null` for a name without a space.
     */
    val facesSplit: List<List<List<TextLayoutResult>>?> = Mandala.FACES.map { s ->
        val i = s.indexOf(' ')
        // A null here tells the wheel to draw the name as a single column from faces.
        if (i < 0) {
            null
        } else {
            // drop(i + 1) leaves out the space itself. Only the first space splits, so later
            // spaces stay in the second column.
            listOf(s.take(i), s.drop(i + 1)).map { part -> part.map { ch -> measurer.measure(ch.toString(), face) } }
        }
    }

    /** Quarter names in upper case, one layout per letter. */
    val quarters = Mandala.QUARTERS.map { s ->
        s.uppercase().map {
            // Letters are measured one by one so each can be placed separately around the ring.
            measurer.measure(it.toString(), base.copy(fontSize = 10.sp, fontWeight = FontWeight.SemiBold))
        }
    }

    /** Planet glyphs. */
    val glyphs: Map<Planet, TextLayoutResult> = Planet.entries.associateWith { p ->
        measurer.measure(glyph(p), base.copy(fontSize = 11.sp))
    }
}
