/*
 * Exports the weather data as JSON files into the given output folder. First each yearly stats
 * resource is copied into stats/, with years.json listing the years. Then SlowPlanets is prepared
 * and one JSON object is built and written as weather.json. That object holds sector orders with
 * light and dark colours, the palettes, display names, planet statistics, outer sides, and
 * slow-planet crossings, rounds and fixings. Colours are read through themed, which switches the
 * global ThemeMode.dark for each read and leaves it set to light afterwards.
 */
package hd.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

import hd.app.data.Crossing
import hd.app.data.GlobalStats
import hd.app.data.OuterSides
import hd.app.data.PlanetStats
import hd.app.data.Resources
import hd.app.data.SlowPlanets
import hd.app.screens.authorityOrder
import hd.app.screens.definitionName
import hd.app.screens.definitionOrder
import hd.app.screens.definitionShort
import hd.app.screens.typeOrder
import hd.app.theme.Palette
import hd.app.theme.ThemeMode
import hd.engine.Authority
import hd.engine.Center
import hd.engine.Circuit
import hd.engine.DefinitionKind
import hd.engine.HdType
import hd.engine.Names
import hd.engine.Quarter

import java.io.File

import kotlinx.serialization.json.*

/**
 * «Погода»: stats/<год>.json по одному файлу на год плюс years.json,
 * и weather.json: порядок и цвета секторов, цвета, названия, статистика планет,
 * внешние стороны и пересчитанные моделью медленные планеты: их переходы, круги
 * и фиксинги (экзальтация и детримент) на каждые ворота.
 */
fun weatherExport(out: File) {
    // Лёгкий слой агрегатов: по файлу на год.
    val dir = File(out, "stats")
    dir.mkdirs()
    for (y in GlobalStats.years) {
        // A missing resource throws IllegalArgumentException with the year in the message, which
        // stops the export before weather.json is written.
        val text = requireNotNull(Resources.text("stats/$y.json")) { "нет stats/$y.json" }
        File(dir, "$y.json").writeText(text, Charsets.UTF_8)
    }
    // The years are joined with commas inside brackets, so two years give a two-element array and
    // an empty list gives [].
    File(dir, "years.json").writeText(
        GlobalStats.years.joinToString(",", "[", "]"), Charsets.UTF_8
    )

    // Модель медленных планет готовится до сборки JSON.
    SlowPlanets.prepare()

    val ordered = buildJsonObject {
        // Сектора в порядке, который задаёт функция порядка, с цветами светлой и тёмной темы.
        fun <T : Enum<T>> JsonObjectBuilder.order(key: String, of: (List<Color>) -> List<Pair<T, Color>>) = putJsonArray(key) {
            // The order function is called once per theme, and zip pairs the results by position.
            // If the lengths differ, the extra entries are dropped. Each key comes from the light
            // list.
            val light = themed(false) { of(Palette.chartColors) }
            val dark = themed(true) { of(Palette.chartColors) }
            (light zip dark).forEach { (lt, dk) ->
                add(buildJsonObject {
                    // Colours are written without alpha, as #RRGGBB strings made by hex.
                    put("k", lt.first.name); put("light", hex(lt.second)); put("dark", hex(dk.second))
                })
            }
        }
        putJsonObject("donuts") {
            order("types") { typeOrder(it) }
            order("authorities") { authorityOrder(it) }
            order("definitions") { definitionOrder(it) }
        }
        putJsonObject("colors") {
            putJsonArray("light") { themed(false) { Palette.chartColors }.forEach { add(hex(it)) } }
            putJsonArray("dark") { themed(true) { Palette.chartColors }.forEach { add(hex(it)) } }
            // The lines array holds exactly two colours: the light one first, then the dark one.
            putJsonArray("lines") { add(hex(themed(false) { Palette.lines })); add(hex(themed(true) { Palette.lines })) }
        }
        putJsonObject("names") {
            putJsonObject("types") { for (e in HdType.entries) put(e.name, Names.of(e)) }
            putJsonObject("authorities") { for (e in Authority.entries) put(e.name, Names.of(e)) }
            putJsonObject("definitions") { for (e in DefinitionKind.entries) put(e.name, definitionName(e)) }
            putJsonObject("definitionsShort") { for (e in DefinitionKind.entries) put(e.name, definitionShort(e)) }
            putJsonObject("centers") { for (e in Center.entries) put(e.name, Names.of(e)) }
            putJsonObject("circuits") { for (e in Circuit.entries) put(e.name, Names.of(e)) }
            putJsonObject("quarters") { for (e in Quarter.entries) put(e.name, Names.of(e)) }
        }
        putJsonObject("planets") {
            put("lines", PlanetStats.lines)
            putJsonArray("list") {
                for (s in PlanetStats.all) add(buildJsonObject {
                    put("planet", s.planet.name)
                    put("ex", s.exaltations); put("det", s.detriments)
                    // Each of the four sections gives key-to-pair entries. Each pair is written as
                    // a two-element array [first, second].
                    for (k in listOf("line", "center", "circuit", "quarter"))
                        putJsonObject(k) {
                            for ((key, yd) in s.section(k))
                                put(key, JsonArray(listOf(JsonPrimitive(yd.first), JsonPrimitive(yd.second))))
                        }
                })
            }
        }
        putJsonObject("outer") {
            put("computed", OuterSides.computed)
            putJsonArray("sides") { for (s in OuterSides.all) add(buildJsonObject {
                put("planet", s.planet.name); put("gate", s.gate); put("line", s.line)
                put("exalted", s.exalted); put("state", s.state.name)
                put("lastFrom", s.lastFrom); put("lastTo", s.lastTo)
                put("until", s.until); put("next", s.next)
            }) }
        }

        putJsonArray("slow") {
            for (planet in SlowPlanets.PLANETS) add(buildJsonObject {
                put("planet", planet.name)
                putJsonArray("crossings") {
                    // A crossing is written as a compact array [epoch millis, from, to] rather
                    // than as an object.
                    for (c in SlowPlanets.crossings(planet)) add(crossing(c))
                }
                putJsonArray("rounds") {
                    for (r in SlowPlanets.rounds(planet)) add(buildJsonObject {
                        // Round bounds are written as epoch milliseconds, the same unit used by
                        // crossing and by the visit entry times.
                        put("from", r.from.toEpochMilli()); put("to", r.to.toEpochMilli())
                        put("partial", r.partial)
                        putJsonArray("visits") {
                            for (v in r.visits) add(buildJsonObject {
                                put("gate", v.gate); put("entered", v.entered.toEpochMilli())
                                putJsonArray("moves") {
                                    for (m in v.moves) add(crossing(m))
                                }
                            })
                        }
                    })
                }
                // [gate] = [exaltation, detriment] для ворот 1..64, линии строками.
                putJsonArray("fixings") {
                    // Gates are numbered 1 to 64, so array index 0 holds gate 1 and index 63 holds
                    // gate 64.
                    for (g in 1..64) {
                        val f = SlowPlanets.fixings(planet, g)
                        // Each gate entry is [exaltation, detriment]. Each phase is a list of its
                        // lines as strings, so an empty phase becomes an empty array.
                        add(JsonArray(listOf(f.exaltation, f.detriment).map { phase ->
                            JsonArray(phase.map { JsonPrimitive(it.toString()) })
                        }))
                    }
                }
            })
        }
    }
    // toString on the JsonObject gives compact single-line JSON. Keys keep the order in which they
    // were added.
    File(out, "weather.json").writeText(ordered.toString(), Charsets.UTF_8)
    println("погода → $out (лет статистики ${GlobalStats.years.size})")
}

/** Переход: [время в мс, откуда, куда]. */
private fun crossing(c: Crossing) = JsonArray(
    listOf(JsonPrimitive(c.time.toEpochMilli()), JsonPrimitive(c.from), JsonPrimitive(c.to))
)

/** Вычисляет f при ThemeMode.dark = dark, после чего возвращает светлую тему. */
private fun <T> themed(dark: Boolean, f: () -> T): T {
    // The flag is reset to false, not to its earlier value. Every call therefore ends in the light
    // theme, whatever state it started in.
    ThemeMode.dark = dark
    val r = f()
    ThemeMode.dark = false
    return r
}

/**
 * Only the low 24 bits of the ARGB int are kept, which drops the alpha. For example, 0xFF336699
 * becomes "#336699".
 */
private fun hex(c: Color) = String.format("#%06X", 0xFFFFFF and c.toArgb())

/** Запуск выгрузки: аргумент — папка вывода. */
fun main(args: Array<String>) = weatherExport(File(args[0]))
