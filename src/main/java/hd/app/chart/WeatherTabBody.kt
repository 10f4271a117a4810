/*
 * Draws the weather tab for one sky window from the mind form, the chart view and an optional tap
 * callback. The window's color picks the lit cells, and that list drives the grid's active items,
 * the hint text and the conclusions at the end. A tap maps the grid key back to its cell, finds
 * that planet's personality row and sends a gate request dated at the window start.
 */
package hd.app.chart

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp
import hd.app.data.ChartView
import hd.app.data.MindCell
import hd.app.data.MindForm
import hd.app.data.SkyWindow
import hd.app.data.WeatherTexts
import hd.app.theme.Palette
import hd.engine.Side

/** Тело погодной вкладки: вводные тексты, квадрат клеток ума и выводы по горящим клеткам. */
class WeatherTabBody(
    private val form: MindForm,
    private val window: SkyWindow,
    private val view: ChartView,
    private val onCell: ((GateRequest) -> Unit)?,
) {
    @Composable
    operator fun invoke() {
        // The first lead becomes the question heading and the rest become body paragraphs, so
        // leads must return at least one text, because first() throws on an empty list.
        val lead = WeatherTexts.leads(form, window.color)
        val lit = form.lit(window.color)
        WithQuestion(lead.first()) {
            lead.drop(1).forEach { TextPart(null, it) }
            // Сетка клеток ума: горят только клетки, которые включает цвет этого окна.
            val placements = view.rows(Side.PERSONALITY).associateBy { it.planet }
            // Every cell of the form goes into the grid, and getValue needs a personality row for
            // each cell's planet.
            val grid = form.cells.map { c ->
                val active = c in lit
                GridItem(
                    c.cell.key,
                    c.cell.title,
                    placements.getValue(c.cell.planet),
                    null,
                    emptyList(),
                    if (active) "загорается" else " ",
                    !active,
                )
            }
            // The callback is remembered, so it is rebuilt only when one of these keys changes;
            // with a null onCell, a tap does nothing.
            val onGridTap: (String) -> Unit = remember(placements, onCell, view, window) {
                { tapped: String ->
                    val cell = MindCell.entries.first { it.key == tapped }
                    // Tapped keys come from the grid items' cell keys, so the lookup above finds a
                    // match, and this row supplies the gate and line for the request.
                    val row = placements.getValue(cell.planet)
                    // Запрос ворот клетки с моментом начала окна.
                    onCell?.invoke(
                        GateRequest(
                            view,
                            row.gate,
                            row.line,
                            cell.planet,
                            Side.PERSONALITY,
                            null,
                            false,
                            true,
                            null,
                            window.from,
                        ),
                    )
                }
            }
            QuadrantGrid(grid, null, onGridTap)
            // Для пустого окна — своя подсказка.
            Text(
                if (lit.isEmpty()) {
                    "В эти часы ни одна клетка вашего ума не загорается — ум идёт своим ходом. Нажмите на клетку — увидите, когда она загорится."
                } else {
                    "Нажмите на любую клетку — откроется, что небо в ней делает или когда она загорится."
                },
                color = Palette.textMuted,
                fontSize = 12.sp,
                lineHeight = 16.sp,
            )
            // Выводы только по горящим клеткам.
            lit.forEach { c ->
                CellHeading(c.cell.title, "загорается")
                TextPart(null, WeatherTexts.cell(c.cell))
            }
        }
    }
}
