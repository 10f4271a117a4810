/*
 * Three mind-form columns, each pairing a lowercase key with a Russian title.
 */
package hd.app.data

/** Столбцы формы ума. */
enum class MindColumn(val key: String, val title: String) {
    FOUNDATION("foundation", "основание"),
    AUTHORITY("authority", "внешний авторитет"),
    LEARNING("learning", "учение");
}
