/*
 * Chooses the expanded body of a transit row by its id, fetching each text through t by key parts.
 */
package hd.app.chart

import androidx.compose.runtime.Composable
import hd.app.data.PairTransitSpan
import hd.engine.Center
import hd.engine.Definition
import hd.engine.Who

/**
 * Lets t take key parts as separate arguments, so t.text("a", "b") calls t with an array of both.
 */
private fun ((Array<out String>) -> String?).text(vararg parts: String) = this(parts)

/** The expanded body of a Transits row. */
internal class PairTransitRowContent(
    private val row: PairRow,
    private val all: List<PairTransitSpan>,
    private val pair: Definition,
    private val firstName: String,
    private val secondName: String,
    private val t: (Array<out String>) -> String?,
) {
    @Composable
    fun Content() {
      when {
        row.id == "gap" -> {
            t.text("gap=bridged")?.let { Markup(it) }
        }
        // The shift row maps each side to its display name and spreads key arrays back into t.
        row.id == "shift" -> ShiftTexts(
            all,
            { if (it == Who.FIRST) firstName else secondName },
            { t.text(*it) },
        )
        row.id == "motor" -> t.text("frame=motor")?.let { Markup(it) }
        row.id == "theme" -> ThemeTexts(all, pair, t.text("frame=theme"))
        else -> {
            // Any other id must carry a center or !! throws, and the throat center also lists
            // voice sources.
            val center = row.center!!
            t.text("center=${subjectId(center)}")?.let { Markup(it) }
            if (center == Center.THROAT) VoiceSources(all)
        }
      }
    }
}
