package hd.app.chart

import hd.engine.Arrow

/**
 * Система со стрелкой: [word] и [subject] выбираются по направлению
 * [arrow], [yours] — форма «Ваш/Ваша» под род названия.
 */
internal class System(
    val key: String,
    val title: String,
    arrow: Arrow,
    left: String,
    right: String,
) {
    val word: String = if (arrow == Arrow.LEFT) left else right
    /**
     * For example, key "environment" with Arrow.LEFT gives "environment-left"; any other arrow
     * gives "-right".
     */
    val subject: String = "$key-" + if (arrow == Arrow.LEFT) "left" else "right"
    val yours: String = if (key == "environment") "Ваша" else "Ваш"
}
