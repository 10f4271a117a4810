package hd.app.data

import hd.engine.Chart

/**
 * Созвучие чужой карты с формами ума и тела своей карты.
 */
class PeopleResonance private constructor(
  /** Цвета ведущих позиций осознания (ум) и определения (тело) другой карты. */
  val mindColor: Int,
  val bodyColor: Int,
  /** Ячейки ума, где цвет или линия совпадают с [mindColor]. */
  val mind: List<Pair<MindReading, LitKind>>,
  /** Ячейки тела с цветом [bodyColor]. */
  val body: List<CellReading>,
  val motivation: Pull,
  val view: Pull,
) {
  companion object {
    /** [mine] — своя карта, [other] — чужая. */
    fun of(mine: Chart, other: Chart): PeopleResonance {
      val v = other.variables
      val mindColor = v.awareness.leading.position.color
      val bodyColor = v.determination.leading.position.color
      val form = MindForm.of(mine)
      val mind = form.cells.mapNotNull { r ->
        when {
          r.position.color == mindColor -> r to LitKind.COLOR
          // A cell's line is compared with a colour value. A cell matching both counts only as
          // COLOR, because the first branch wins.
          r.position.line == mindColor -> r to LitKind.LINE
          else -> null
        }
      }.sortedBy { it.second.ordinal } // в порядке LitKind
      // Body cells match only by colour, never by line.
      val body = BodyForm.of(mine).cells.filter { it.position.color == bodyColor }
      // Both pulls use the awareness colour, not bodyColor.
      return PeopleResonance(
        mindColor, bodyColor, mind, body,
        Pull.of(mindColor, form.motivation), Pull.of(mindColor, form.view),
      )
    }
  }
}
