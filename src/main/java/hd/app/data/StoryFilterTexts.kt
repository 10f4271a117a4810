package hd.app.data

import hd.engine.Center

/** Ключи текстов фильтра истории: три центра и части clear, node, sun. */
object StoryFilterTexts {
    fun center(c: Center) = TextKey("story.filter", "center=${centerKey(c)}")
    val clear = TextKey("story.filter", "part=clear")
    val node = TextKey("story.filter", "part=node")
    val sun = TextKey("story.filter", "part=sun")

    fun all(): List<TextKey> =
        listOf(Center.SOLAR_PLEXUS, Center.SPLEEN, Center.AJNA).map(::center) +
            listOf(clear, node, sun)
}
