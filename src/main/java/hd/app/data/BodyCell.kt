/*
 * Lists the nine body-box cells, each tying a stable key, a display title and one planet to one
 * row and one column. The presence property marks a checkerboard: it is true where the row and
 * column ordinals sum to an odd number.
 */
package hd.app.data

import hd.engine.Planet

/** Девять клеток коробки тела: пересечение строки и столбца, у каждой
 *  своя планета. */
enum class BodyCell(
    val key: String,
    val title: String,
    val planet: Planet,
    val row: BodyRow,
    val column: BodyColumn,
) {
    /**
     * Each of the nine entries takes a distinct row–column pair, three per row, with columns in
     * OXYGEN, FIELD, BALANCE order. So an entry's presence depends only on that pair.
     */
    MOVEMENT("movement", "Движение", Planet.URANUS, BodyRow.SOLID, BodyColumn.OXYGEN),
    VOICE("voice", "Голос", Planet.MERCURY, BodyRow.SOLID, BodyColumn.FIELD),
    GRAVITY("gravity", "Гравитация", Planet.MOON, BodyRow.SOLID, BodyColumn.BALANCE),
    HYDRATION("hydration", "Увлажнение", Planet.NEPTUNE, BodyRow.LIQUID, BodyColumn.OXYGEN),
    TEMPERATURE("temperature", "Температура", Planet.MARS, BodyRow.LIQUID, BodyColumn.FIELD),
    SKIN("skin", "Кожа", Planet.VENUS, BodyRow.LIQUID, BodyColumn.BALANCE),
    INHALE("inhale", "Вдох", Planet.PLUTO, BodyRow.GAS, BodyColumn.OXYGEN),
    AURA("aura", "Аура", Planet.JUPITER, BodyRow.GAS, BodyColumn.FIELD),
    EXHALE("exhale", "Выдох", Planet.SATURN, BodyRow.GAS, BodyColumn.BALANCE);

    /** Шахматка: клетка с нечётной суммой индексов строки и столбца. */
    val presence: Boolean get() = (row.ordinal + column.ordinal) % 2 == 1
}
