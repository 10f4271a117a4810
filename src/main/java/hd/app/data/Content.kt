/*
 * Reads gate, line, channel, cross and fixing texts from authored files. Each file is looked up
 * near the working directory first, then in the platform data directory. Each map is parsed lazily
 * on first lookup. Every parser uses the same pattern: a heading regex opens a record under a key,
 * and later rows are appended to that current record. When a parsed map is empty, every map except
 * the fixings falls back to a bundled TSV term table. Crosses and fixings each parse the same
 * structured markdown file on their own.
 */
package hd.app.data

import hd.app.theme.Platform
import java.io.File
import java.util.Locale

/** Ручной слой контента: тексты ворот, линий, каналов, крестов и фиксаций. */
object Content {

    private val gates: Map<Int, GateText> by lazy {
        // Falls back to the bundled terms table when the authored review file is absent or empty.
        parseGates(find("rave_i_ching_structured.md.review")).ifEmpty {
            // Each TSV row is gate number then name, and the subtitle stays empty; a non-numeric
            // first column makes toInt throw.
            terms("gates").associate { it[0].toInt() to GateText(it[1], "") }
        }
    }

    private val lines: Map<Pair<Int, Int>, LineText> by lazy {
        parseLines(find("rave_i_ching_structured.md.review.lines")).ifEmpty {
            terms("lines").associate { (it[0].substringBefore('.').toInt() to it[0].substringAfter('.').toInt()) to LineText(it[1], "") }
        }
    }

    /** gate/line → (exaltation, detriment). */
    private val fixings: Map<Pair<Int, Int>, Pair<String?, String?>> by lazy {
        // There is no fallback here, so without the file both exaltation and detriment return null
        // for every gate and line.
        parseFixings(find("rave_i_ching_structured.md"))
    }

    private val channels: Map<String, ChannelText> by lazy {
        parseChannels(find("docs/channels.md")).ifEmpty {
            // The third TSV column is optional and defaults to an empty design text.
            terms("channels").associate { it[0] to ChannelText(it[1], it.getOrElse(2) { "" }) }
        }
    }

    /** (angle, personality Sun gate) → cross name. */
    private val crosses: Map<Pair<String, Int>, String> by lazy {
        parseCrosses(find("rave_i_ching_structured.md")).ifEmpty {
            // Row columns are angle, gate number and cross name.
            terms("crosses").associate { (it[0] to it[1].toInt()) to it[2] }
        }
    }

    fun gate(gate: Int) = gates[gate]
    fun line(gate: Int, line: Int) = lines[gate to line]
    fun exaltation(gate: Int, line: Int) = fixings[gate to line]?.first
    fun detriment(gate: Int, line: Int) = fixings[gate to line]?.second
    fun channel(key: String) = channels[key]
    fun cross(angle: String, personalitySun: Int): String? = crosses[angle to personalitySun]

    /**
     * A missing resource yields an empty list, and blank rows are dropped before splitting on
     * tabs.
     */
    private fun terms(name: String): List<List<String>> =
        (Resources.text("terms/$name.tsv") ?: "").lines()
            .filter(String::isNotBlank).map { it.split('\t') }

    /** File lookup: the working directory and its parents first, then the platform data directory. */
    private fun find(name: String): File? {
        // Walks from the absolute working directory up to the filesystem root, so a relative name
        // like "docs/channels.md" resolves from any subdirectory.
        generateSequence(File(".").absoluteFile) { it.parentFile }
            .map { File(it, name) }.firstOrNull { it.isFile }?.let { return it }
        return runCatching {
            // Only the last path segment is used inside the data directory; runCatching turns a
            // failure to obtain it into a null result.
            File(Platform.current.dataDir, name.substringAfterLast('/'))
        }.getOrNull()?.takeIf(File::isFile)
    }

    private fun read(file: File?): List<String> {
        file ?: return emptyList()
        // Stripping a leading byte-order mark lets the first heading match its ^-anchored regex.
        return file.readText(Charsets.UTF_8).removePrefix("\uFEFF").lines()
    }

    /** Gate headings are `^(\d+)\t…`; the wrapped subtitle lines begin with one tab and continue the same
     *  source row. */
    private fun parseGates(file: File?): Map<Int, GateText> {
        // LinkedHashMap keeps gates in file order.
        val out = LinkedHashMap<Int, GateText>()
        var current: Int? = null
        for (row in read(file)) {
            val head = Regex("""^(\d+)\t(.*)$""").find(row)
            if (head != null) {
                current = head.groupValues[1].toInt()
                out[current] = GateText(head.groupValues[2].trim(), "")
            } else if (row.startsWith("\t") && current != null) {
                // getValue cannot fail, because current is set only in the same step that inserts
                // its entry.
                val old = out.getValue(current)
                out[current] = old.copy(subtitle = (old.subtitle + " " + row.trim()).trim())
            }
        }
        return out
    }

    private fun parseLines(file: File?): Map<Pair<Int, Int>, LineText> {
        val out = LinkedHashMap<Pair<Int, Int>, LineText>()
        var current: Pair<Int, Int>? = null
        for (row in read(file)) {
            // The line number is a single digit, so "12.3\tText" gives key (12, 3).
            val head = Regex("""^(\d+)\.(\d)\t(.*)$""").find(row)
            if (head != null) {
                current = head.groupValues[1].toInt() to head.groupValues[2].toInt()
                out[current] = LineText(head.groupValues[3].trim(), "")
            } else if (row.startsWith("\t") && current != null) {
                val old = out.getValue(current)
                out[current] = old.copy(phrase = (old.phrase + " " + row.trim()).trim())
            }
        }
        return out
    }

    private fun parseChannels(file: File?): Map<String, ChannelText> {
        val out = HashMap<String, ChannelText>()
        var current: String? = null
        for (raw in read(file)) {
            // Asterisks are removed first, so bold markup does not stop the heading regex from
            // matching. For example, "## 3. 1-8 — Name" gives key "1-8", with the optional "3."
            // skipped.
            val line = raw.replace("*", "").trim()
            val head = Regex("""^##\s*(?:\d+\.\s*)?(\d+-\d+)\s*—\s*(.+)$""").find(line)
            if (head != null) {
                current = head.groupValues[1]
                out[current] = ChannelText(head.groupValues[2].trim(), "")
            } else if (line.isNotEmpty() && !line.startsWith("#") && current != null) {
                val old = out.getValue(current)
                // The joined design text is lowercased as a whole, then only its first character
                // is uppercased.
                val design = (old.design + " " + line).trim().lowercase(Locale.ROOT)
                out[current] = old.copy(design = design.replaceFirstChar { it.toString().uppercase(Locale.ROOT) })
            } else if (line.startsWith("#")) {
                // Any other heading ends the current channel, so text under it is not appended.
                current = null
            }
        }
        return out
    }

    private fun parseCrosses(file: File?): Map<Pair<String, Int>, String> {
        val out = HashMap<Pair<String, Int>, String>()
        var gate = 0
        for (row in read(file)) {
            // Remembers the latest gate heading; cross rows before the first one are dropped by
            // the gate > 0 check.
            Regex("""^## Ворота (\d+)""").find(row)?.let { gate = it.groupValues[1].toInt() }
            val cross = Regex("""^- \*\*(правоугольный_крест|крест_джукстапозиции|левоугольный_крест):\*\*\s*(.+)$""")
                .find(row) ?: continue
            // A trailing number is removed and "Крест" is lowercased, then the first character is
            // uppercased. For example, "Крест X 2" becomes "крест X" and then "Крест X".
            val name = cross.groupValues[2].trim()
                .replace(Regex("""\s+\d+$"""), "")
                .replace("Крест", "крест")
            if (gate > 0) {
                // putIfAbsent keeps the first name seen for each angle and gate pair.
                out.putIfAbsent(cross.groupValues[1] to gate, name.replaceFirstChar { it.toString().uppercase(Locale.ROOT) })
            }
        }
        return out
    }

    private fun parseFixings(file: File?): Map<Pair<Int, Int>, Pair<String?, String?>> {
        val out = HashMap<Pair<Int, Int>, Pair<String?, String?>>()
        var gate = 0
        var line = 0
        var field: String? = null
        val value = StringBuilder()

        // Writes the pending field into its slot of the pair and keeps the other slot.
        fun flush() {
            val name = field ?: return
            // Whitespace-only text is stored as null.
            val text = value.toString().trim().ifEmpty { null }
            val key = gate to line
            val old = out[key] ?: (null to null)
            out[key] = if (name == "описание_экзальтации") text to old.second else old.first to text
            field = null
            value.clear()
        }

        for (row in read(file)) {
            val gateHead = Regex("""^## Ворота (\d+)""").find(row)
            val lineHead = Regex("""^#### Линия (\d)""").find(row)
            val fixing = Regex("""^- \*\*(описание_экзальтации|описание_падения):\*\*\s*(.*)$""").find(row)
            when {
                // A new gate resets line to 0, so fixing rows are ignored until a line heading
                // follows.
                gateHead != null -> { flush(); gate = gateHead.groupValues[1].toInt(); line = 0 }
                lineHead != null -> { flush(); line = lineHead.groupValues[1].toInt() }
                fixing != null && gate > 0 && line > 0 -> {
                    flush()
                    field = fixing.groupValues[1]
                    value.append(fixing.groupValues[2])
                }
                // A blank row, another bullet or a heading ends a multi-line value.
                row.isBlank() || row.startsWith("- **") || row.startsWith("#") -> flush()
                field != null -> value.append(' ').append(row.trim())
            }
        }
        // Saves a value that runs to the end of the file.
        flush()
        return out
    }
}
