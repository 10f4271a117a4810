/*
 * Builds the TextKey lookups for the watch texts of a chart: fixed full-part keys, one key per
 * path stage, and keys chosen by the arrow, the authority and the colors of the chart's variables.
 * `all` gathers every key a chart needs in a fixed order: the five fixed keys, the awareness arrow
 * side, the authority, four color keys, the four path stages, then one `today` key for each color
 * 1..6 that relates to the chart's MindForm.
 */
package hd.app.data

import hd.engine.Arrow
import hd.engine.Authority
import hd.engine.Chart

/**
 * Textes d'Observer (watch.*).
 */
object WatchTexts {
    val notself = TextKey("watch.notself", "part=full")
    val fear = TextKey("watch.fear", "part=full")
    val seam = TextKey("watch.seam", "part=full")
    val story = TextKey("watch.story", "part=full")
    val how = TextKey("watch.how", "part=full")

    /** Une étape du parcours (1..4). */
    fun path(stage: Int) = TextKey("watch.path", "stage=$stage")

    /** Le sens de la flèche d'Awareness. */
    fun order(left: Boolean) = TextKey("watch.order", "side=${if (left) "left" else "right"}")

    fun decision(a: Authority) = TextKey("watch.decision", "authority=${authorityKey(a)}")

    fun body(color: Int) = TextKey("watch.body", "color=$color")
    fun place(color: Int) = TextKey("watch.place", "color=$color")
    fun view(color: Int) = TextKey("watch.view", "color=$color")     // Perspective, par la couleur
    fun motivation(color: Int) = TextKey("watch.motivation", "color=$color")

    /** Le lien entre une couleur et la forme du mental ; null si aucun. */
    fun today(form: MindForm, color: Int): TextKey? = when {
        // The checks run in a set order: an AWAY pull on motivation wins over one on view, then
        // OWN on motivation, then OWN on view. An AWAY key carries the form's color, not the color
        // passed in, while an OWN key carries no color.
        Pull.of(color, form.motivation) == Pull.AWAY ->
            TextKey("watch.today", "color=${form.motivation} rel=away side=motivation")
        Pull.of(color, form.view) == Pull.AWAY ->
            TextKey("watch.today", "color=${form.view} rel=away side=view")
        Pull.of(color, form.motivation) == Pull.OWN -> TextKey("watch.today", "rel=own side=motivation")
        Pull.of(color, form.view) == Pull.OWN -> TextKey("watch.today", "rel=own side=view")
        else -> null
    }

    /**
     * Each color comes from the leading position of its variable, and awareness feeds both the
     * arrow side and the motivation color.
     */
    fun all(chart: Chart): List<TextKey> {
        val v = chart.variables
        val form = MindForm.of(chart)
        return listOf(
            notself, fear, seam, story, how,
            order(v.awareness.arrow == Arrow.LEFT),
            decision(chart.authority),
            body(v.determination.leading.position.color),
            place(v.environment.leading.position.color),
            view(v.perspective.leading.position.color),
            motivation(v.awareness.leading.position.color),
        ) + (1..4).map(::path) + (1..6).mapNotNull { today(form, it) }
    }
}
