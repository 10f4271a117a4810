package hd.app

import hd.engine.HdType
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The command-line tools, each run through its main as the README calls it. */
class ToolsTest {
    @get:Rule val tmp = TemporaryFolder()

    // Both tools name their entry point main, so each is called through its file class.
    private fun run(tool: String, vararg args: String) {
        Class.forName(tool).getMethod("main", Array<String>::class.java).invoke(null, args)
    }

    @Test
    fun webCheckWritesOneLinePerGoldenAndRandomMoment() {
        val out = File(tmp.root, "check/main.jsonl")
        run("hd.app.WebCheckKt", out.path, "3")
        val golden = File(System.getProperty("hd.root"), "golden/charts.tsv").readLines().filter { it.isNotBlank() }
        val lines = out.readLines()
        assertEquals(golden.size + 3, lines.size)
        val first = Json.parseToJsonElement(lines[0]).jsonObject
        assertEquals(listOf("s", "jd", "djd", "d", "p", "cd", "cp", "g", "c", "gs", "cs", "sum", "sh"), first.keys.toList())
        // the first golden row (date and time as UTC) comes first; 13 activations a side
        assertEquals(-265314960L, first["s"]!!.jsonPrimitive.long)
        assertEquals(13 to 13, first["d"]!!.jsonArray.size to first["p"]!!.jsonArray.size)
    }

    @Test
    fun weatherExportWritesBundledYearsAndAllSections() {
        run("hd.app.WeatherExportKt", tmp.root.path)
        val years = javaClass.getResource("/stats/years.txt")!!.readText().lines().filter { it.isNotBlank() }
        assertEquals(years.joinToString(",", "[", "]"), File(tmp.root, "stats/years.json").readText())
        for (y in years) assertEquals(javaClass.getResource("/stats/$y.json")!!.readText(), File(tmp.root, "stats/$y.json").readText())
        val w = Json.parseToJsonElement(File(tmp.root, "weather.json").readText()).jsonObject
        assertEquals(listOf("donuts", "colors", "names", "planets", "outer", "slow"), w.keys.toList())
        assertEquals(HdType.entries.size, w["donuts"]!!.jsonObject["types"]!!.jsonArray.size)
        // Pluto, Neptune and Uranus, each with a fixing pair for gates 1..64
        assertEquals(listOf(64, 64, 64), w["slow"]!!.jsonArray.map { it.jsonObject["fixings"]!!.jsonArray.size })
    }
}
