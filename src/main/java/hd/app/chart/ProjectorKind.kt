/*
 * Defines three projector kinds, each with a lowercase id and a Russian title.
 */
package hd.app.chart

/** Вид проектора. */
internal enum class ProjectorKind(val id: String, val title: String) {
    MOTOR("motor", "Моторный"),
    MENTAL("mental", "Ментальный"),
    CLASSIC("classic", "Классический"),
}
