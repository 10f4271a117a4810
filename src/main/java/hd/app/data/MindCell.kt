package hd.app.data

/**
 * The mind grid's 9 cells: a 3×3 grid, each cell tied to a planet.
 * Rows: voice, heart, mind; columns: foundation, authority, learning.
 */
enum class MindCell(
    val key: String, val title: String, val planet: hd.engine.Planet,
    val row: hd.app.data.MindRow, val column: hd.app.data.MindColumn
) {
    /**
     * Each row-column pair appears exactly once, so the nine cells fill the grid. mundane reads
     * the MindRow and MindColumn ordinals, so reordering those enums changes which cells form the
     * cross.
     */
    FOCUS("focus", "Фокус", hd.engine.Planet.MOON, hd.app.data.MindRow.VOICE, hd.app.data.MindColumn.FOUNDATION),
    COMMUNICATION("communication", "Общение", hd.engine.Planet.MERCURY, hd.app.data.MindRow.VOICE, hd.app.data.MindColumn.AUTHORITY),
    SIDETRACK("sidetrack", "Обходной путь", hd.engine.Planet.URANUS, hd.app.data.MindRow.VOICE, hd.app.data.MindColumn.LEARNING),

    STANDARD("standard", "Стандарт", hd.engine.Planet.VENUS, hd.app.data.MindRow.HEART, hd.app.data.MindColumn.FOUNDATION),
    MUTATION("mutation", "Мутация", hd.engine.Planet.MARS, hd.app.data.MindRow.HEART, hd.app.data.MindColumn.AUTHORITY),
    BLINDSPOT("blindspot", "Слепое пятно", hd.engine.Planet.NEPTUNE, hd.app.data.MindRow.HEART, hd.app.data.MindColumn.LEARNING),

    CONSTRAINT("constraint", "Ограничение", hd.engine.Planet.SATURN, hd.app.data.MindRow.MIND, hd.app.data.MindColumn.FOUNDATION),
    RULES("rules", "Правила", hd.engine.Planet.JUPITER, hd.app.data.MindRow.MIND, hd.app.data.MindColumn.AUTHORITY),
    TRUTH("truth", "Истина", hd.engine.Planet.PLUTO, hd.app.data.MindRow.MIND, hd.app.data.MindColumn.LEARNING);

    /** The cross pattern of the grid: cells where row + column is odd. */
    val mundane: Boolean get() = (row.ordinal + column.ordinal) % 2 == 1
}
