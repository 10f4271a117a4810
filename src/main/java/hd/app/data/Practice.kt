package hd.app.data

import androidx.compose.runtime.mutableStateMapOf
import hd.app.theme.Platform
import java.io.File

/**
 * Per-chart practice progress; the reached step persists per chart in `practice.txt`.
 */
object Practice {

    private var loaded = false
    private val steps = mutableStateMapOf<String, Int>()

    private val file: File get() = File(Platform.current.dataDir, "practice.txt")

    private fun load() {
        if (loaded) return
        // This is set before reading, so a failed read is not retried and leaves whatever was
        // parsed.
        loaded = true
        runCatching {
            if (file.exists()) file.readLines().forEach { line ->
                val name = line.substringBefore('=')
                // Lines with no '=' or a non-numeric step are skipped. The name is everything
                // before the first '='.
                val step = line.substringAfter('=', "").toIntOrNull() ?: return@forEach
                steps[name] = step
            }
        }
    }

    /** The last-reached step of [chartId], 0 if none. */
    fun step(chartId: String?): Int { load(); return steps[chartId ?: ""] ?: 0 }

    /** Remember [step] as reached for [chartId]. */
    fun set(chartId: String?, step: Int) {
        load()
        // A null id shares the "" entry with [step].
        steps[chartId ?: ""] = step
        runCatching {
            // Every call rewrites the whole file. A failed write is ignored, and the value is
            // still kept in memory.
            file.writeText(steps.entries.joinToString("\n") { "${it.key}=${it.value}" })
        }
    }
}
