package hd.app.data

import hd.engine.Chart
import hd.engine.GATE_CENTER
import hd.engine.Side

/**
 * Форма ума: по одной записи на каждую ячейку [MindCell], с её связью
 * с цветом Мотивации и цветом Взгляда.
 */
class MindForm private constructor(
    /** Цвет ведущей активации осознанности. */
    val motivation: Int,
    /** Цвет ведущей активации перспективы. */
    val view: Int,
    /** По одной записи на каждую ячейку [MindCell]. */
    val cells: List<MindReading>,
) {
    val transfer: Int get() = pairColor(motivation)
    val distraction: Int get() = pairColor(view)

    /**
     * Throws if no reading exists for c. Forms built by of() hold one reading for every MindCell
     * entry, so this lookup always succeeds.
     */
    fun cell(c: MindCell): MindReading = cells.first { it.cell == c }

    /** Ячейки, связанные хотя бы с одной линией. */
    val linked: List<MindReading> get() = cells.filter { it.linked }

    /** Связаны с Мотивацией, по порядку вида связи. */
    val withMotivation: List<MindReading> get() = cells.filter { it.motivation.linked }.sortedBy { it.motivation.ordinal }

    /** Связаны со Взглядом, по порядку вида связи. */
    val withView: List<MindReading> get() = cells.filter { it.view.linked }.sortedBy { it.view.ordinal }

    /** Связаны с обеими линиями сразу. */
    val both: List<MindReading> get() = cells.filter { it.motivation.linked && it.view.linked }

    /** Слепое пятно и Правила, если хотя бы одна из их связей — резонанс. */
    val bypass: List<MindReading>
        get() = listOf(MindCell.BLINDSPOT, MindCell.RULES)
            .map { cell(it) }
            .filter { it.motivation == Bond.RESONANCE || it.view == Bond.RESONANCE }

    /** Фокус в резонансе со Взглядом. */
    val focusOnView: Boolean
        get() = cell(MindCell.FOCUS).view == Bond.RESONANCE

    /**
     * Only linked cells count, so the result ranges from zero to the number of cells in the row.
     */
    fun linkedIn(row: MindRow): Int =
        linked.count { it.cell.row == row }

    fun linkedIn(column: MindColumn): Int =
        linked.count { it.cell.column == column }

    /** Ячейки на заданном цвете. */
    fun lit(color: Int): List<MindReading> =
        cells.filter { it.position.color == color }

    companion object {
        /** Строит форму по активациям Личности карты. */
        fun of(chart: Chart): MindForm {
            // Every cell's bonds are measured against these two leading colors.
            val motivation = chart.variables.awareness.leading.position.color
            val view = chart.variables.perspective.leading.position.color
            val definition = chart.definition
            // This builds one reading per MindCell entry, in enum order. It throws if the chart
            // has no Personality activation for a cell's planet.
            val cells = MindCell.entries.map { cell ->
                val position = chart.activations
                    .first { it.planet == cell.planet && it.side == Side.PERSONALITY }
                    .position
                // таблица центров индексируется с нуля, ворота — с единицы
                val center = GATE_CENTER[position.gate - 1]
                // Whether the center is defined is fixed here, when the form is built, not looked
                // up on each read.
                MindReading(
                    cell,
                    position,
                    Bond.of(position.color, motivation),
                    Bond.of(position.color, view),
                    definition.stateOf(position.gate),
                    center,
                    center in definition.definedCenters,
                )
            }
            // The constructor is private, so every form comes from here with a full set of cells.
            return MindForm(motivation, view, cells)
        }
    }
}
