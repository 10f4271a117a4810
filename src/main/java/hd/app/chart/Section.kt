package hd.app.chart

/** Раздел меню: идентификатор, заголовок, тема и необязательный слой. */
internal class Section(
    val id: String,
    val title: String,
    val subject: String,
    val layer: Pair<String, String>? = null,
)
