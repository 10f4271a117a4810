package hd.app.data

/**
 * The mind grid's 9 cells: a 3×3 grid, each cell tied to a planet.
 * Rows: voice, heart, mind; columns: foundation, authority, learning.
 */
enum class MindCell(
    val key: String, val title: String, val planet: hd.engine.Planet,
    val row: MindRow, val column: MindColumn
) {
    /**
     * Each row-column pair appears exactly once, so the nine cells fill the grid. mundane reads
     * the MindRow and MindColumn ordinals, so reordering those enums changes which cells form the
     * cross.
     */
    FOCUS("focus", "Фокус", hd.engine.Planet.MOON, MindRow.VOICE, MindColumn.FOUNDATION),
    COMMUNICATION("communication", "Общение", hd.engine.Planet.MERCURY, MindRow.VOICE, MindColumn.AUTHORITY),
    SIDETRACK("sidetrack", "Обходной путь", hd.engine.Planet.URANUS, MindRow.VOICE, MindColumn.LEARNING),

    STANDARD("standard", "Стандарт", hd.engine.Planet.VENUS, MindRow.HEART, MindColumn.FOUNDATION),
    MUTATION("mutation", "Мутация", hd.engine.Planet.MARS, MindRow.HEART, MindColumn.AUTHORITY),
    BLINDSPOT("blindspot", "Слепое пятно", hd.engine.Planet.NEPTUNE, MindRow.HEART, MindColumn.LEARNING),

    CONSTRAINT("constraint", "Ограничение", hd.engine.Planet.SATURN, MindRow.MIND, MindColumn.FOUNDATION),
    RULES("rules", "Правила", hd.engine.Planet.JUPITER, MindRow.MIND, MindColumn.AUTHORITY),
    TRUTH("truth", "Истина", hd.engine.Planet.PLUTO, MindRow.MIND, MindColumn.LEARNING);

    /** The cross pattern of the grid: cells where row + column is odd. */
    val mundane: Boolean get() = (row.ordinal + column.ordinal) % 2 == 1
}
