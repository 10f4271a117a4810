/*
 * Runs the zone-table tool on a gzipped cities file that cities() writes, then inspects the output
 * directory. Each zone listed in the file must get its own JSON table, UTC must always be written,
 * and files left over from earlier runs must be removed. A zone the JVM does not know must stop
 * the run before anything in the output directory is deleted.
 */
package hd.engine

import java.io.File
import java.lang.reflect.InvocationTargetException
import java.nio.file.Files
import java.util.zip.GZIPOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ZoneTablesTest {

    /** Runs the tool as `java hd.engine.ZoneTablesKt args…` does (three mains share package hd.engine). */
    private fun run(vararg args: String) {
        try {
            // The top-level main is reached by reflection, and the reflection wrapper is stripped
            // so the tool's own exception reaches assertThrows.
            Class.forName("hd.engine.ZoneTablesKt").getMethod("main", Array<String>::class.java).invoke(null, args)
        } catch (e: InvocationTargetException) {
            throw e.cause!!
        }
    }

    private fun cities(dir: File, vararg zones: String) = File(dir, "cities.bin").also { f ->
        GZIPOutputStream(f.outputStream()).use {
            // Only the leading zone names vary between tests; the rest is a fixed body of sections
            // separated by lines holding ".".
            it.write((zones.joinToString("\n") + "\n.\nРоссия\n.\nМосква\t0\t0\t1\n.\nмосква\t0\n").toByteArray())
        }
    }

    @Test
    fun writesOneTablePerZoneAndRemovesStrays() {
        val dir = Files.createTempDirectory("zones").toFile()
        try {
            val out = File(dir, "out")
            // A stale file inside a subdirectory: after the run the whole Old directory must be
            // gone, not just the file.
            File(out, "Old/Gone.json").apply { parentFile.mkdirs(); writeText("{}") }
            // the blank line is no zone; UTC is always written
            run(cities(dir, "Europe/Moscow", "", "Asia/Yekaterinburg").path, out.path)
            assertEquals(
                listOf("Asia/Yekaterinburg.json", "Europe/Moscow.json", "UTC.json"),
                out.walk().filter { it.isFile }.map { it.relativeTo(out).invariantSeparatorsPath }.sorted().toList(),
            )
            assertFalse(File(out, "Old").exists())
            // "t" holds transitions and "o" offsets in seconds; a zone with no transitions keeps
            // just its one offset.
            assertEquals("""{"t":[],"o":[0]}""", File(out, "UTC.json").readText())
            // Moscow's local mean time (+2:30:17) holds before its first transition, MSK (+3) after the last
            val moscow = File(out, "Europe/Moscow.json").readText()
            // 10800 seconds is +3:00, the offset after Moscow's last transition.
            assertTrue(moscow, moscow.startsWith("""{"t":[-1688265017,""") && moscow.endsWith(""",10800]}"""))
        } finally {
            dir.deleteRecursively()
        }
    }

    @Test
    fun unknownZoneStopsBeforeDeletingAnything() {
        val dir = Files.createTempDirectory("zones").toFile()
        try {
            val stray = File(dir, "out/Stray.json").apply { parentFile.mkdirs(); writeText("{}") }
            assertThrows(Exception::class.java) {
                // The unknown zone makes the run throw.
                run(cities(dir, "Europe/Nowhere").path, File(dir, "out").path)
            }
            // The stray file surviving shows that zones are checked before the output directory is
            // cleared.
            assertTrue(stray.exists())
        } finally {
            dir.deleteRecursively()
        }
    }
}
