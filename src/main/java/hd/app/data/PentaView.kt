/*
 * Presents a Penta, built from the given charts' definitions, through the GraphData interface used
 * for bodygraph drawing. Only the throat, G and sacral centers and the penta gates and channels
 * stay visible, and everything else reports hidden. Every held gate gets the single personality
 * side and the personality color, no matter which members hold it. The work flag only changes gate
 * plates, swapping the engine's penta role names for the WORK_NAMES labels.
 */
package hd.app.data

import androidx.compose.ui.graphics.Color
import hd.app.bodygraph.GraphData
import hd.app.theme.Palette
import hd.engine.Center
import hd.engine.ChannelDef
import hd.engine.Names
import hd.engine.PENTA_CHANNELS
import hd.engine.PENTA_GATES
import hd.engine.Penta
import hd.engine.Side

/**
 * Пента как `GraphData`.
 *
 * Видны только центры пенты (горло, G, сакрал), её ворота и каналы.
 * Все удержанные ворота рисуются одной стороной — `personality`.
 */
class PentaView(charts: List<ChartView>, val work: Boolean = false) : GraphData {
  companion object {
    private val SLOT = Side.PERSONALITY
    /** Центры пенты. */
    val CENTERS = setOf(Center.THROAT, Center.G, Center.SACRAL)

    /** Служебное имя — только для режима «работа». */
    val WORK_NAMES = mapOf(
      31 to "Администрирование", 8 to "PR",
      33 to "Надзор", 7 to "Планирование",
      1 to "Реализация", 13 to "Учёт",
      15 to "Надёжность", 2 to "Видение",
      46 to "Координация", 5 to "Культура",
      14 to "Способность", 29 to "Обязательство",
    )
  }

  /**
   * Built once in the constructor from each chart's definition.
   */
  val penta = Penta(charts.map { it.chart.definition })

  /**
   * Unheld slots are left out, so their gates have no side.
   */
  override val gateSides: Map<Int, Set<Side>> =
    penta.slots.filter { it.isHeld }.associate { it.gate to setOf(SLOT) }

  /**
   * Penta centers are always reported as defined, whether or not any gate is held.
   */
  override val definedCenters: Set<Center> = CENTERS

  /** Ворота, которые держит участник [member]. */
  fun gatesOf(member: Int): List<Int> =
    penta.slots.filter { s -> s.holders.any { it.member == member } }.map { it.gate }.sorted()

  /**
   * A member holding the gate through several entries is listed once. The result is empty when no
   * slot has that gate.
   */
  fun holdersOf(gate: Int): List<Int> =
    penta.slots.firstOrNull { it.gate == gate }?.holders?.map { it.member }
      ?.distinct()?.sorted().orEmpty()

  /**
   * In work mode the gate must be a WORK_NAMES key, because getValue throws otherwise.
   */
  fun plate(gate: Int): String? = if (work) WORK_NAMES.getValue(gate) else Names.pentaRole(gate)

  override fun color(side: Side): Color = Palette.personality

  override fun hidden(gate: Int): Boolean = gate !in PENTA_GATES
  override fun hidden(center: Center): Boolean = center !in CENTERS
  override fun hidden(channel: ChannelDef): Boolean = channel !in PENTA_CHANNELS.map { it.def }
}
