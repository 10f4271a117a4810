package hd.app.data

import hd.engine.Chart
import hd.engine.GATE_CENTER
import hd.engine.Side

/** Reading of every body cell against the chart's regime and place colours. */
class BodyForm private constructor(
    /** Colour of the leading determination variable. */
    val regime: Int,
    /** Colour of the leading environment variable. */
    val place: Int,
    /** One reading per body cell, in entry order. */
    val cells: List<CellReading>,
) {
    /**
     * Never throws for a BodyCell, because of() builds one reading per entry of BodyCell.entries.
     */
    fun cell(c: BodyCell): CellReading = cells.first { it.cell == c }

    val linked get() = cells.filter { it.linked }

    /** Number of linked bonds, regime and place counted separately. */
    val links: Int get() = cells.sumOf { (if (it.regime.linked) 1 else 0) + (if (it.place.linked) 1 else 0) }

    /** Cells linked on the regime side, ordered by their regime bond. */
    val withRegime get() = cells.filter { it.regime.linked }.sortedBy { it.regime.ordinal }

    /** Cells linked on the place side, ordered by their place bond. */
    val withPlace get() = cells.filter { it.place.linked }.sortedBy { it.place.ordinal }

    /** Whether the gravity cell resonates with the place colour. */
    val gravityAtPlace get() = cell(BodyCell.GRAVITY).place == Bond.RESONANCE

    /** Linked cells with and without presence. */
    val surface get() = linked.count { it.cell.presence }
    /**
     * Counts linked cells without presence, so surface + depth always equals linked.size.
     */
    val depth get() = linked.count { !it.cell.presence }

    /**
     * Both overloads re-filter all cells on every call, because linked is a getter, not a stored
     * list.
     */
    fun linkedIn(row: BodyRow) = linked.count { it.cell.row == row }
    fun linkedIn(column: BodyColumn) = linked.count { it.cell.column == column }

    companion object {
        /** Reads each body cell from the chart's design activation of its planet. */
        fun of(chart: Chart): BodyForm {
            val definition = chart.definition
            // Regime and place are read once and shared by every cell's bonds.
            val regime = chart.variables.determination.leading.position.color
            val place = chart.variables.environment.leading.position.color
            return BodyForm(
                regime = regime,
                place = place,
                cells = BodyCell.entries.map { cell ->
                    val link = chart.activations.first { it.planet == cell.planet && it.side == Side.DESIGN }
                    val position = link.position
                    // Gates are 1-based, so gate 1 reads GATE_CENTER[0].
                    val center = GATE_CENTER[position.gate - 1]
                    CellReading(
                        cell = cell,
                        position = position,
                        regime = Bond.of(position.color, regime),
                        place = Bond.of(position.color, place),
                        gate = definition.stateOf(position.gate),
                        center = center,
                        centerDefined = center in definition.definedCenters,
                    )
                },
            )
        }
    }
}
