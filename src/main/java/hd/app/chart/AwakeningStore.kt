package hd.app.chart

import hd.app.data.Engine
import hd.app.theme.Platform
import hd.engine.Awakening
import hd.engine.Chart
import hd.engine.Planet
import hd.engine.Side
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Awakening results per birth moment, kept in memory and as text files
 * in the "awakening" folder of the data dir.
 */
object AwakeningStore {

    /** Results already read or computed, by birth Julian day. */
    private val cache = ConcurrentHashMap<Double, Awakening.Result>()

    internal fun forgetMemory() {
        cache.clear()
    }

    /**
     * The awakening result of `natal`: from memory, from its file, or
     * computed by the engine and then saved. `null` when the chart has no
     * birth Julian day or the engine gives no result.
     */
    fun of(natal: Chart): Awakening.Result? {
        val jd = natal.birthJd ?: return null
        cache[jd]?.let { return it }
        val file = File(File(Platform.current.dataDir, "awakening"), jd.toBits().toULong().toString(16) + ".txt")
        val onTape = runCatching { read(file) }.getOrNull()?.takeIf { it.birthJd == jd }
            ?: Engine.awakening(natal)?.also { runCatching { write(file, it) } }
                ?: return null
        cache[jd] = onTape
        return onTape
    }

    /**
     * Header line: an empty marker field, the birth day and the solars;
     * then one tab-separated line per repeat. Written to a temp file first
     * and then renamed over the target.
     */
    private fun write(file: File, r: Awakening.Result) {
        file.parentFile.mkdirs()
        val body = buildString {
            append(listOf("", r.birthJd, r.solars.joinToString(",")).joinToString("\t")).append('\n')
            (r.channels + r.gates).forEach { x ->
                val carrier = x.carrier
                val lived = x.lived.joinToString(",")
                append(listOf(x.theme, x.link.name, x.z, x.expected, carrier?.first?.name ?: "-", carrier?.second?.name ?: "-", lived).joinToString("\t"))
                    .append('\n')
            }
        }
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(body)
        if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
    }

    private fun read(file: File): Awakening.Result? {
        if (!file.isFile) return null
        val lines = file.readLines().filter(String::isNotBlank)
        val head = lines.first().split('\t')
        if (head[0] != "") return null
        val rows = lines.drop(1).map { line ->
            val f = line.split('\t')
            val t = f[0].split('-')
            val theme = Awakening.Theme(t[0].toInt(), t.getOrNull(1)?.toInt())
            val link = Awakening.Link.valueOf(f[1])
            val lived = f[6].split(',').map { it.toDouble() }
            val carrier = if (f[4] == "-") null else Planet.valueOf(f[4]) to Side.valueOf(f[5])
            Awakening.Repeat(theme, link, lived, expected = f[3].toDouble(), z = f[2].toDouble(), carrier = carrier)
        }
        return Awakening.Result(
            birthJd = head[1].toDouble(),
            solars = (head.getOrNull(2) ?: "").split(',').filter(String::isNotEmpty).map { it.toDouble() },
            channels = rows.filter { it.theme.b != null },
            gates = rows.filter { it.theme.b == null },
        )
    }
}
