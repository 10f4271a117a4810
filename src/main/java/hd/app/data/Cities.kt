package hd.app.data

import java.util.zip.GZIPInputStream

private const val TAB = '\t'.code.toByte()

private const val NEWLINE = '\n'.code.toByte()

private const val DOT = '.'.code.toByte()

private const val ZERO = '0'.code.toByte()

private const val NINE = '9'.code.toByte()

/**
 * Offline city lookup: a gzipped table bundled as a resource and searched in memory.
 */
object Cities {
    private const val RESOURCE = "cities/cities.bin"

    // Stays null when the resource is missing or cannot be decompressed or parsed. Lazy keeps that
    // null, so a failed load is never retried and every search returns nothing.
    private val table: Table? by lazy {
        val stream = Resources.stream(RESOURCE) ?: return@lazy null
        runCatching {
            GZIPInputStream(stream.buffered()).use { Table(it.readBytes()) }
        }.getOrNull()
    }

    val size: Int get() = table?.records?.size ?: 0

    /** Loads and decompresses the table; later calls reuse it. */
    fun prepare() {
        // Reading the property forces the load, so calling this early moves the decompression off
        // the first search.
        table
    }

    /**
     * Cities whose key begins with the normalized [query], best-ranked first, at most [limit].
     */
    fun search(query: String, limit: Int = 6): List<City> {
        val table = table ?: return emptyList()
        val prefix = normalize(query).toByteArray()
        // Normalizing can strip a query to nothing, such as punctuation only, and an empty prefix
        // would match every key.
        if (prefix.isEmpty()) return emptyList()

        // The best few are kept in two small arrays, ordered by insertion: a match ranked no
        // better than the last kept one is skipped by the comparison alone.
        val recordIds = IntArray(limit)
        val recordRanks = IntArray(limit)
        var count = 0

        // Keys starting with the prefix are contiguous in sorted order, so the scan runs from the
        // first one to the first key that doesn't match.
        var key = table.firstKey(prefix)
        while (key < table.keys.size && table.keyStartsWith(key, prefix)) {
            val record = table.record(key)
            key++
            val rank = table.rank(record)
            // With a full list, a rank equal to the last kept one also loses, so among ties the
            // earlier key wins.
            if (count == limit && rank <= recordRanks[count - 1]) continue
            // Several keys can lead to one city: show it once
            if ((0 until count).any { recordIds[it] == record }) continue
            // When full, the last slot is overwritten and the lowest-ranked city drops out. With
            // kept ranks 9, 5, 3, a new 5 gives 9, 5, 5, and the strict < keeps equal ranks in key
            // order.
            var at = minOf(count, limit - 1)
            while (at > 0 && recordRanks[at - 1] < rank) {
                recordIds[at] = recordIds[at - 1]
                recordRanks[at] = recordRanks[at - 1]
                at--
            }
            recordIds[at] = record
            recordRanks[at] = rank
            if (count < limit) count++
        }
        return (0 until count).map { table.city(recordIds[it]) }
    }

    /** Lowercase, only letters and digits, and "ё" folded into "е". */
    private fun normalize(s: String): String {
        val out = StringBuilder(s.length)
        for (ch in s.lowercase()) {
            val c = if (ch == 'ё') 'е' else ch
            if (c.isLetterOrDigit()) out.append(c)
        }
        return out.toString()
    }

    /**
     * The file, read once: zones, regions, records and keys, in sections separated by a line
     * holding a single dot.
     */
    private class Table(private val bytes: ByteArray) {
        val zones: List<String>
        val regions: List<String>
        val records: IntArray      // record index -> offset of the record's "name TAB region TAB zone TAB rank" line
        val keys: IntArray         // suggestion strings, sorted; the number after the tab is the record

        init {
            val zones = ArrayList<String>()
            val regions = ArrayList<String>()
            val records = ArrayList<Int>(80_000)
            val keys = ArrayList<Int>(200_000)
            var section = 0
            var start = 0
            while (start < bytes.size) {
                val end = lineEnd(start)
                when {
                    // A line holding only a dot closes a section, and every line after the third
                    // dot is a key.
                    end - start == 1 && bytes[start] == DOT -> section++
                    section == 0 -> zones += text(start, end)
                    section == 1 -> regions += text(start, end)
                    section == 2 -> records += start
                    else -> keys += start
                }
                // Skips the newline, so a trailing newline ends the loop without an extra empty
                // line.
                start = end + 1
            }
            this.zones = zones
            this.regions = regions
            this.records = records.toIntArray()
            this.keys = keys.toIntArray()
        }

        fun city(record: Int): City {
            val f = fields(records[record])
            return City(
                name = f[0],
                region = f[1].toInt().let { if (it in regions.indices) regions[it] else "" },
                zone = f[2].toInt().let { if (it in zones.indices) zones[it] else "UTC" },
            )
        }

        /**
         * The rank is the number after the third tab, so "name\t3\t7\t1200" gives 1200.
         */
        fun rank(record: Int): Int {
            var i = records[record]
            var tabs = 0
            while (tabs < 3) {
                if (bytes[i] == TAB) tabs++
                i++
            }
            return number(i)
        }

        /**
         * The record index is the number after the key's tab.
         */
        fun record(key: Int): Int {
            var i = keys[key]
            while (bytes[i] != TAB) i++
            i++
            return number(i)
        }

        /** A decimal number starting here. */
        private fun number(from: Int): Int {
            var i = from
            var n = 0
            // Stops at the first non-digit, and gives 0 if there is no digit.
            while (i < bytes.size && bytes[i] >= ZERO && bytes[i] <= NINE) {
                n = n * 10 + (bytes[i] - ZERO)
                i++
            }
            return n
        }

        /** First sorted key not less than [prefix]. */
        fun firstKey(prefix: ByteArray): Int {
            var lo = 0
            var hi = keys.size
            while (lo < hi) {
                // ushr keeps the midpoint right even if lo + hi overflows Int.
                val mid = (lo + hi) ushr 1
                // compare gives 0 for every key starting with the prefix, so lo lands on the first
                // such key, or where it would be.
                if (compare(keys[mid], prefix) < 0) lo = mid + 1 else hi = mid
            }
            return lo
        }

        fun keyStartsWith(key: Int, prefix: ByteArray): Boolean {
            var i = keys[key]
            for (b in prefix) {
                // A key shorter than the prefix reaches its tab and does not match.
                if (bytes[i] == TAB || bytes[i] != b) return false
                i++
            }
            return true
        }

        /** Comparison of a key with [prefix] taken as a prefix of the key. */
        private fun compare(start: Int, prefix: ByteArray): Int {
            var i = start
            for (b in prefix) {
                if (bytes[i] == TAB) return -1     // the key runs out first, it sorts smaller
                // Bytes compare unsigned so that bytes of 0x80 and above sort after ASCII. The
                // binary search needs the keys sorted in this same order.
                val d = (bytes[i].toInt() and 0xFF) - (b.toInt() and 0xFF)
                if (d != 0) return d
                i++
            }
            return 0
        }

        private fun fields(lineStart: Int): List<String> =
            text(lineStart, lineEnd(lineStart)).split('\t')

        private fun lineEnd(start: Int): Int {
            var i = start
            while (i < bytes.size && bytes[i] != NEWLINE) i++
            return i
        }

        private fun text(from: Int, to: Int) = String(bytes, from, to - from)

    }
}
