/*
 * Runs the command-line tools through their static main methods and checks what they print or
 * write. The demo must report the channel, definition, type and authority for gates 34 and 20, and
 * it must refuse a number that is not a gate. The statistics tool must write JSON whose per-planet
 * counts and breakdowns add up against LINE_FIXING. Output is captured by swapping System.out,
 * files go to a temporary directory, and each is restored or deleted in a finally block.
 */
package hd.engine

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.lang.reflect.InvocationTargetException
import java.nio.file.Files
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ToolsTest {

    /** Runs a tool the way `java <class> args…` does: the three mains share package hd.engine. */
    private fun run(tool: String, vararg args: String) {
        try {
            // A Kotlin file's top-level main is compiled into a class named after the file plus
            // Kt. args is passed without a spread, so it arrives as the single String[] parameter.
            Class.forName("hd.engine.$tool").getMethod("main", Array<String>::class.java).invoke(null, args)
        } catch (e: InvocationTargetException) {
            // Reflection wraps whatever main throws. Unwrapping lets assertThrows see the tool's
            // own exception, such as the IllegalStateException that demoRefusesNonGate expects.
            throw e.cause!!
        }
    }

    @Test
    fun demoReportsChannelTypeAndAuthority() {
        val buf = ByteArrayOutputStream()
        val out = System.out
        // Autoflush and UTF-8 keep the Cyrillic report complete and decodable by
        // buf.toString("UTF-8").
        System.setOut(PrintStream(buf, true, "UTF-8"))
        try {
            run("DemoKt", "34", "20")
        } finally {
            // This is restored even when the tool throws; otherwise later tests would print into
            // the buffer.
            System.setOut(out)
        }
        val text = buf.toString("UTF-8")
        // Each fragment is its own assertion message, so a failure names the missing piece of the
        // report.
        listOf(
            "ЗАМКНУТЫЕ КАНАЛЫ (1)", "  20-34  [контур Интеграция", "Горловой — Сакральный",
            "ОПРЕДЕЛЕНИЕ: ", "(областей: 1)", "ТИП: Манифестирующий генератор", "АВТОРИТЕТ: Сакральный",
        ).forEach { assertTrue(it, it in text) }
    }

    @Test
    fun demoRefusesNonGate() {
        // 65 lies outside the gates, and the error message must quote the rejected argument.
        val e = assertThrows(IllegalStateException::class.java) { run("DemoKt", "34", "65") }
        assertTrue(e.message!!.contains("65"))
    }

    @Test
    fun planetFixingStatsWritesJsonOfEveryLine() {
        val dir = Files.createTempDirectory("stats").toFile()
        try {
            // The target lies in a subdirectory that does not exist yet, so the run also checks
            // that the tool creates parent directories.
            val file = File(dir, "stats/planets.json")
            run("PlanetFixingStatsKt", file.path)
            val root = Json.parseToJsonElement(file.readText()).jsonObject
            // 384 is 64 gates times 6 lines.
            assertEquals(384, root.getValue("lines").jsonPrimitive.int)
            val planets = root.getValue("planets").jsonArray.map { it.jsonObject }
            assertEquals(PlanetFixingStats.PLANETS.map { it.name }, planets.map { it.getValue("planet").jsonPrimitive.content })
            // every fixing of the table is counted once, for its own planet
            assertEquals(LINE_FIXING.count { it.exaltation != null }, planets.sumOf { it.getValue("ex").jsonPrimitive.int })
            assertEquals(LINE_FIXING.count { it.detriment != null }, planets.sumOf { it.getValue("det").jsonPrimitive.int })
            // Each breakdown must list exactly these keys in this order: lines "1" to "6", then
            // the enum constants in declaration order.
            val keys = mapOf(
                "line" to (1..6).map { "$it" }, "center" to Center.entries.map { it.name },
                "circuit" to Circuit.entries.map { it.name }, "quarter" to Quarter.entries.map { it.name },
            )
            for (p in planets) for ((key, names) in keys) {
                val m = p.getValue(key).jsonObject
                assertEquals(names, m.keys.toList())
                // every gate lies in a channel, so each breakdown (circuit shares too) adds up to the totals
                for ((i, total) in listOf("ex", "det").withIndex())
                    // Index 0 of each breakdown array is the exaltation figure and index 1 the
                    // detriment figure. They are compared as doubles with a 1e-9 tolerance because
                    // shares need not be whole.
                    assertEquals(p.getValue(total).jsonPrimitive.double, m.values.sumOf { it.jsonArray[i].jsonPrimitive.double }, 1e-9)
            }
        } finally {
            // The temporary directory is removed even when an assertion fails.
            dir.deleteRecursively()
        }
    }
}
