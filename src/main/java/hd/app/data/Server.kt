package hd.app.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import hd.app.theme.Platform
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The text server: field texts fetched one key at a time and whole subjects fetched as JSON,
 * both cached as files under the app's data dir. Fail-soft throughout: on any error the answer
 * is just null.
 */
object Server {
    /** Server base URL; `HD_SERVER` overrides it. */
    var url: String = System.getenv("HD_SERVER") ?: "https://api.server.example"

    /** Sent as the `X-Worker` header on subject requests when set. */
    var worker: String? = null

    /** Is the server believed reachable: `null` until the first request answers either way, then
     *  true for any answer (whatever its status) and false for a network failure. */
    var online: Boolean? by mutableStateOf(null)
        private set

    /** Subject fetches running right now. */
    val inFlight = AtomicInteger()

    /** Subject fetches that ended in an exception. */
    val failures = AtomicInteger()

    /** Subject fetches that had no stored answer and got one from the server. */
    val coldFetches = AtomicInteger()

    @Volatile
    var fresh: Boolean = false

    /**
     * Reading responseCode sends the request, so any status, even 500, proves the server
     * reachable.
     */
    private fun answered(connection: HttpURLConnection): Int = connection.responseCode.also { online = true }

    /** Включить или выключить продление [p]; текст ошибки, пустой при успехе. */
    fun setRenew(p: Purchase, on: Boolean): String = runCatching { Purchases.renew(p, on); "" }.getOrElse { it.message ?: "Ошибка" }

    internal fun heard(answered: Boolean) {
        online = answered
    }

    /** Only an I/O failure marks the server unreachable. */
    private fun lost(error: Throwable) {
        // A parse or file error leaves the reachability flag as it was.
        if (error is IOException) online = false
    }

    /** Writes a cache file; an I/O error comes out as a non-I/O exception so [lost] ignores it. */
    private fun store(file: File, text: String) = try {
        file.writeText(text)
    } catch (e: IOException) {
        throw IllegalStateException(e)
    }

    /**
     * The directory is created on every access, so writes work even if it was removed.
     */
    private val dir: File get() = File(Platform.current.dataDir, "texts").also { it.mkdirs() }

    /**
     * When non-null, every field key and subject that [cached], [fetch], [cachedSubject] and
     * [fetchSubject] touch is added to it (`k:` and `s:` prefixed).
     */
    @Volatile
    var touched: MutableSet<String>? = null

    /**
     * Every character outside letters, digits, dot and dash becomes an underscore, so "a/b" and
     * "a:b" share the file "a_b.txt".
     */
    private fun fileOf(key: String) = File(dir, Regex("[^A-Za-z0-9.-]").replace(key, "_") + ".txt")

    /** The cached wording for [key], or null when there's no file or its body is blank. */
    fun cached(key: String): String? {
        // The key the server answered under is recorded when a cached file names one; otherwise
        // the requested key is.
        touched?.add("k:${usedKey(key) ?: key}")
        // The first line holds version and answered key and is never part of the wording; an empty
        // or blank body reads as not cached.
        return fileOf(key).takeIf { it.isFile }?.readText()?.lineSequence()
            ?.drop(1)?.joinToString("\n")?.takeIf { it.isNotBlank() }
    }

    /**
     * The wording for [key], fetched blocking and stored in the cache file; null on a non-200
     * answer or any failure.
     */
    fun fetch(key: String): String? = try {
        val connection = URI("$url/v1/text.txt?key=${URLEncoder.encode(key, "UTF-8")}")
            .toURL().openConnection() as HttpURLConnection
        connection.connectTimeout = 3000
        connection.readTimeout = 3000
        try {
            if (answered(connection) != 200) {
                null
            } else {
                // The server may answer under a different key than the one asked.
                val used = connection.getHeaderField("X-Key-Used") ?: key
                touched?.add("k:$used")
                val version = connection.getHeaderField("X-Version") ?: "?"
                // First line records the version and the key the server answered with; the
                // body follows.
                val body = connection.inputStream.reader().buffered().readText()
                // Stored under the requested key, so the next cached(key) finds it whatever key
                // answered.
                store(fileOf(key), "$version\t$used\n$body")
                body
            }
        } finally {
            // Disconnects on a non-200 answer and on a failed read too.
            connection.disconnect()
        }
    } catch (e: Throwable) {
        // A failed cache write also lands here, so the fetched body is lost as well.
        lost(e)
        null
    }

    private fun subjectFile(subject: String, open: Boolean): File =
        File(dir, "subject_${subject.replace(Regex("[^A-Za-z0-9.-]"), "_")}${if (open) ".open" else ""}.json")

    /** The stored subject; for [open], the closed file stands in when no open one is stored yet.
     *  Null when nothing is stored or it doesn't parse. */
    fun cachedSubject(subject: String, open: Boolean = Account.unlocked): Map<String, String>? {
        touched?.add("s:$subject")
        // The closed file stands in only for an open request; a closed request never reads the
        // open file.
        return (subjectFile(subject, open).takeIf { it.isFile }
            ?: subjectFile(subject, false).takeIf { open && it.isFile })?.let { runCatching { parseSubject(it.readText()) }.getOrNull() }
    }

    /** Whether a stored answer exists for exactly ([subject], [open]), no fallback. */
    fun stored(subject: String, open: Boolean): Boolean = subjectFile(subject, open).isFile

    /** One subject, fetched blocking and stored; null on a non-200 answer or any failure.
     *  [purchase] is sent only for an [open] request. */
    fun fetchSubject(subject: String, open: Boolean = Account.unlocked,
                     purchase: Long? = Purchases.purchaseFor(Purchases.shown)?.id): Map<String, String>? = try {
        touched?.add("s:$subject")
        // Checked before the fetch, which writes the file.
        val cold = !subjectFile(subject, open).isFile
        // Decremented in finally, so the count stays balanced when the fetch throws.
        inFlight.incrementAndGet()
        try {
            fetchSubjectNow(subject, open, purchase).also {
                if (cold && it != null) coldFetches.incrementAndGet()
            }
        } finally {
            inFlight.decrementAndGet()
        }
    } catch (e: Throwable) {
        // Counts only exceptions; a non-200 answer returns null without counting here.
        failures.incrementAndGet()
        lost(e)
        null
    }

    private fun fetchSubjectNow(subject: String, open: Boolean, purchase: Long?): Map<String, String>? {
        val connection = URI("$url/v1/subject?subject=${URLEncoder.encode(subject, "UTF-8")}")
            .toURL().openConnection() as HttpURLConnection
        connection.connectTimeout = 3000
        connection.readTimeout = 3000
        Account.session?.pass?.takeIf { it.isNotEmpty() }?.let { connection.setRequestProperty("X-Pass", it) }
        worker?.let { connection.setRequestProperty("X-Worker", it) }
        if (open && purchase != null) connection.setRequestProperty("X-Purchase", purchase.toString())
        try {
            // A non-200 answer leaves any stored file as it was.
            if (answered(connection) != 200) return null
            val body = connection.inputStream.reader().buffered().readText()
            val fields = parseSubject(body) // parse first — a torn stream writes nothing over a good file
            store(subjectFile(subject, open), body)
            return fields
        } finally {
            connection.disconnect()
        }
    }

    /** A subject response — a JSON array of `{asked, body}` objects — as a map asked → body. */
    private fun parseSubject(text: String): Map<String, String> =
        Json.parseToJsonElement(text).jsonArray.associate {
            val obj = it.jsonObject
            // A missing field or a non-object element throws; a repeated asked value keeps its
            // last body.
            obj.getValue("asked").jsonPrimitive.content to obj.getValue("body").jsonPrimitive.content
        }

    /** The key the cached field was answered under, from the cache file's first line; null when
     *  the field isn't cached. */
    fun usedKey(key: String): String? =
        fileOf(key).takeIf { it.isFile }?.readText()?.lineSequence()?.firstOrNull()?.substringAfter('\t')
}
