package hd.app.data

/**
 * Ключ текста: subject – тема, facets – оси через пробел (level=… line=…).
 * key добавляет к ним view=full.
 */
data class TextKey(val subject: String, val facets: String) {
    /**
     * For example, TextKey("team.lead", "ego=open").key gives "team.lead ego=open view=full".
     */
    val key get() = "$subject $facets view=full"
}
