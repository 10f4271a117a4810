/*
 * Loads one year's chart statistics from bundled JSON text and keeps each parsed year in a shared
 * cache, so repeated loads of a year reuse one instance. The parser picks numbers and sections out
 * with regular expressions.
 */
package hd.app.data

/**
 * Chart statistics of one year, read from the bundled resources.
 */
class GlobalStats(
    val year: Int,
    val charts: Long,
    val changes: Long,
    val distinct: Long,
    /** section → (code → count) */
    val sections: Map<String, Map<String, Long>>,
) {
    /**
     * An unknown section gives an empty map, not null.
     */
    fun section(name: String): Map<String, Long> = sections[name].orEmpty()

    companion object {
        /** Years listed in the stats resources, sorted. */
        val years: List<Int> by lazy {
            // Lines that are not whole numbers after trimming are dropped; missing resource text
            // gives an empty list.
            Resources.text("stats/years.txt")
                ?.lines()?.mapNotNull { it.trim().toIntOrNull() }?.sorted().orEmpty()
        }

        private val cache = HashMap<Int, GlobalStats>()

        // Synchronized so concurrent loads share the one cache map.
        @Synchronized
        fun load(year: Int): GlobalStats? = cache[year] ?: run {
            val text = Resources.text("stats/$year.json") ?: return null
            parse(text)?.also { cache[year] = it }
        }

        // small hand parser for the stats JSON
        private fun parse(text: String): GlobalStats {
            // Matches only unnested sections, so "types":{"a":3,"b":5} becomes types → {a=3, b=5}.
            val sections = Regex("\"(\\w+)\":\\{([^}]*)\\}").findAll(text).associate { section ->
                section.groupValues[1] to
                    Regex("\"([^\"]+)\":(\\d+)").findAll(section.groupValues[2])
                        .associate { it.groupValues[1] to it.groupValues[2].toLong() }
            }
            return GlobalStats(
                year = number(text, "year").toInt(),
                charts = number(text, "charts"),
                changes = number(text, "changes"),
                distinct = number(text, "distinct"),
                sections = sections,
            )
        }

        // A missing key gives 0; otherwise the first match is used, e.g. "charts":120 gives 120.
        private fun number(text: String, key: String): Long =
            Regex("\"$key\":(\\d+)").find(text)?.groupValues?.get(1)?.toLong() ?: 0
    }
}
