/*
 * Parses the bundled planet statistics JSON once, on first read of all, into one PlanetStats per
 * planet entry, each holding exaltation and detriment counts and four sections mapping labels to
 * pairs of doubles. Parsing also overwrites lines from the dataset, so lines stays 384 until all
 * has been read.
 */
package hd.app.data

import hd.engine.Planet
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Per-planet statistics, loaded from the bundled `stats/planets.json`.
 *
 * Sections: line, center, circuit, quarter.
 */
class PlanetStats(
    val planet: Planet,
    val exaltations: Int,
    val detriments: Int,
    /** section name → region label → pair of shares. */
    val sections: Map<String, Map<String, Pair<Double, Double>>>,
) {
    val total: Int get() = exaltations + detriments

    /**
     * An unknown section name gives an empty map, not null.
     */
    fun section(name: String): Map<String, Pair<Double, Double>> = sections[name] ?: emptyMap()

    companion object {
        /** Total lines, as read from the dataset. */
        var lines: Int = 384
            private set

        /** The bundled dataset, parsed once. */
        val all: List<PlanetStats> by lazy {
            // A missing resource yields an empty list and leaves lines at its default.
            val raw = Resources.text("stats/planets.json") ?: return@lazy emptyList()
            val root = Json.parseToJsonElement(raw).jsonObject
            lines = root.getValue("lines").jsonPrimitive.int
            root.getValue("planets").jsonArray.map { el ->
                val p = el.jsonObject
                // A missing key or unknown planet name throws here and fails the whole lazy load.
                PlanetStats(
                    planet = Planet.valueOf(p.getValue("planet").jsonPrimitive.content),
                    exaltations = p.getValue("ex").jsonPrimitive.int,
                    detriments = p.getValue("det").jsonPrimitive.int,
                    sections = listOf("line", "center", "circuit", "quarter")
                        .associateWith { key -> pairs(p.getValue(key).jsonObject) },
                )
            }
        }

        private fun pairs(o: JsonObject): Map<String, Pair<Double, Double>> =
            o.entries.associate { (label, share) ->
                val arr = share.jsonArray
                // Only the first two elements are read; a shorter array throws.
                label to (arr[0].jsonPrimitive.double to arr[1].jsonPrimitive.double)
            }
    }
}
