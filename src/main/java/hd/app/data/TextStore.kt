/*
 * Keeps text maps per subject in Compose state and in sealed files, with a free part fetched once
 * per subject and paid keys requested on demand in batches. Callers run ensure (or blocking) first
 * so an entry exists; want then queues missing keys, and a flush 40 ms later posts them together
 * and merges the reply into the paid file and the in-memory entry. A failed flush requeues its
 * batch with growing waits and raises the observable failed flag once the RETRY_MS waits are used
 * up. checkRevisions records the server revision and marks moved subjects stale, which makes
 * ensure refetch their free part.
 */
package hd.app.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import hd.app.theme.Platform
import hd.app.theme.seal
import hd.app.theme.unseal
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object TextStore {

    @Volatile
    var legacy: Boolean = false

    /**
     * Requests are handled here only when legacy is off and Server.worker is null; otherwise
     * blocking answers from Server.
     */
    val active: Boolean get() = !legacy && Server.worker == null

    /**
     * A Compose snapshot map, so readers of texts recompose when an entry changes; entries are
     * replaced whole, never mutated.
     */
    private val entries = mutableStateMapOf<String, Entry>()
    /**
     * Keys waiting for the next flush of each subject.
     */
    private val pending = ConcurrentHashMap<String, MutableSet<String>>()
    /**
     * The last purchase id given for a subject, sent by flush as X-Purchase.
     */
    private val purchaseOf = ConcurrentHashMap<String, Long>()
    /**
     * Subjects that already have a flush coroutine waiting; add returning false keeps a second one
     * from launching.
     */
    private val scheduled = ConcurrentHashMap.newKeySet<String>()
    private val denied = ConcurrentHashMap.newKeySet<String>()
    /**
     * For example purchase 7, subject "math" and key "q1" give "7|math|q1"; with no purchase the
     * first field is "null".
     */
    private fun deniedKey(purchase: Long?, subject: String, key: String) = "$purchase|$subject|$key"
    /**
     * Guards ensure against loading the same subject twice at once.
     */
    private val loading = ConcurrentHashMap.newKeySet<String>()
    /**
     * SupervisorJob keeps one failing flush coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    var failed by mutableStateOf(false)
        private set

    /**
     * Consecutive failed flushes per subject, used as the index into RETRY_MS.
     */
    private val failures = ConcurrentHashMap<String, Int>()
    private val RETRY_MS = listOf(5_000L, 15_000L, 45_000L)

    private val dir: File
        get() = File(Platform.current.dataDir, "texts2").apply { mkdirs() }

    /**
     * Every character outside letters, digits, dot and hyphen becomes an underscore, so "a/b c"
     * and "a_b_c" share files.
     */
    private fun name(subject: String) = subject.replace(Regex("[^A-Za-z0-9.-]"), "_")
    private fun freeFile(subject: String) = File(dir, "${name(subject)}.free.bin")
    private fun paidFile(subject: String) = File(dir, "${name(subject)}.paid.bin")
    private val staleFile: File get() = File(dir, "stale.txt")
    private val stateFile: File get() = File(dir, "revision.txt")

    fun texts(subject: String, open: Boolean): Map<String, String> {
        val e = entries[subject] ?: return emptyMap()
        // Paid texts join only when open and at least one exists; on a clash the paid value wins
        // as the right operand of +.
        return if (open && e.paid.texts.isNotEmpty()) e.free.texts + e.paid.texts else e.free.texts
    }

    fun ready(subject: String): Boolean = entries[subject] != null

    fun want(subject: String, key: String, purchase: Long?) {
        // Does nothing until ensure has created the entry; present keys and keys the server
        // reported absent are never requested.
        val e = entries[subject] ?: return
        if (key in e.paid.absent || key in e.free.texts || key in e.paid.texts) return
        // A null purchase falls back to the same default id flush sends, so the denial lookup
        // matches what flush recorded.
        if (deniedKey(purchase ?: Purchases.purchaseFor(null)?.id, subject, key) in denied) return
        pending.getOrPut(subject) { ConcurrentHashMap.newKeySet() }.add(key)
        if (purchase != null) purchaseOf[subject] = purchase
        // The first want for a subject starts a 40 ms wait; keys added meanwhile ride in the same
        // batch.
        if (scheduled.add(subject)) {
            scope.launch {
                delay(40)
                scheduled.remove(subject)
                flush(subject)
            }
        }
    }

    suspend fun ensure(subject: String) {
        if (entries[subject] != null && subject !in stale()) return
        // A second concurrent call returns at once without waiting, so its caller may still find
        // no entry.
        if (!loading.add(subject)) return
        try {
            val disk = read(freeFile(subject))
            val paid = read(paidFile(subject)) ?: Part()
            if (disk != null && subject !in stale()) {
                entries[subject] = Entry(disk, paid)
                return
            }
            // A stale disk copy stays visible during the refetch and remains if fetchFree fails.
            if (disk != null) entries[subject] = Entry(disk, paid)
            val body = fetchFree(subject) ?: return
            write(freeFile(subject), body)
            // A paid part with content is swapped for an empty one at the new revision; its texts
            // are re-requested below, while its absent keys are dropped.
            val waiting = if (paid.texts.isEmpty() && paid.absent.isEmpty()) paid else Part(body.revision, emptyMap(), emptySet())
            entries[subject] = Entry(body, waiting)
            // Cleared only after a successful fetch, so a failure leaves the subject stale for the
            // next call.
            unstale(subject)
            if (paid.texts.isNotEmpty()) {
                pending.getOrPut(subject) { ConcurrentHashMap.newKeySet() }.addAll(paid.texts.keys)
                flush(subject)
            }
        } finally {
            loading.remove(subject)
        }
    }

    fun blocking(subject: String, open: Boolean, purchase: Long?): Map<String, String> {
        // Falls back from Server's cached copy to a Server fetch, then to an empty map.
        if (!active) return Server.cachedSubject(subject, open) ?: Server.fetchSubject(subject, open, purchase) ?: emptyMap()
        // Blocks the calling thread until the disk load or fetch completes.
        runBlocking { ensure(subject) }
        return texts(subject, open).let { base ->
            // When open, a missing key is fetched synchronously before answering.
            object : Map<String, String> by base {
                override fun get(key: String): String? {
                    val here = base[key]
                    if (here == null && open) {
                        pending.getOrPut(subject) { ConcurrentHashMap.newKeySet() }.add(key)
                        if (purchase != null) purchaseOf[subject] = purchase
                        // Posts the key synchronously on the caller's thread before answering.
                        flush(subject)
                    }
                    // The fresh lookup returns the key if the server supplied it; a denied, absent
                    // or failed key yields null.
                    return here ?: if (open) texts(subject, true)[key] else null
                }
            }
        }
    }

    fun checkRevisions(every: Long = 20) {
        if (!active) return
        File(Platform.current.dataDir, "texts").listFiles { f -> f.name.startsWith("subject_") || f.name.startsWith("screen_") }?.forEach { it.delete() }
        val (rev, then, built) = state()
        // every is in hours: with the default 20, the check is skipped when a revision exists, the
        // build matches and the last check was under 72,000,000 ms ago.
        if (rev > 0 && built == (Platform.current.version ?: "") && System.currentTimeMillis() - then < every * 3_600_000) return
        // Any network or status failure returns without touching the state file, so the next call
        // tries again.
        val raw = runCatching { request("GET", "/v1/revisions?since=$rev", null, null) }.getOrNull() ?: return
        val body = Json.parseToJsonElement(raw).jsonObject
        runCatching { AppUpdate.heard(body) }
        val head = body.getValue("revision").jsonPrimitive.content.toLong()
        val moved = body.getValue("subjects").jsonArray.map { it.jsonPrimitive.content }
        // On the first run (rev 0) nothing is marked stale and only the head is recorded; the lock
        // is shared with unstale.
        if (rev > 0) synchronized(this) { staleFile.writeText((stale() + moved).joinToString("\n")) }
        // Tab-separated revision, time in milliseconds and build, read back by state().
        stateFile.writeText("$head\t${System.currentTimeMillis()}\t${Platform.current.version ?: ""}")
    }

    fun forgetPaid() {
        denied.clear()
        dir.listFiles { it.name.endsWith(".paid.bin") }?.forEach { it.delete() }
        for (s in entries.keys.toList()) entries[s]?.let { entries[s] = Entry(it.free, Part()) }
    }

    private fun flush(subject: String) {
        // Taking the whole set means keys queued after this point start a new batch.
        val keys = pending.remove(subject) ?: return
        val batch = keys.toList().takeIf { it.isNotEmpty() } ?: return
        val body = buildJsonObject {
            put("subject", subject)
            put("keys", JsonArray(batch.map { JsonPrimitive(it) }))
        }.toString()
        val tag = purchaseOf[subject] ?: Purchases.purchaseFor(null)?.id
        Account.freshPass()
        val (code, raw) = post("/v1/texts", body, tag)
        // On 403 the session is refreshed and the post sent once more; that second status code is
        // ignored and only its body counts.
        val answer = if (code == 403) { Account.refreshQuietly(); post("/v1/texts", body, tag).second } else raw
        val part = answer?.let { runCatching { parsePart(it) }.getOrNull() }
        if (part != null) {
            failures.remove(subject)
            failed = false
            val sent = runCatching {
                Json.parseToJsonElement(answer ?: "").jsonObject["denied"]?.jsonArray?.map { it.jsonPrimitive.content }
            }.getOrNull()
                ?: emptyList()
            // Denials are scoped to the purchase tag, so a different purchase may ask for the same
            // key again.
            for (k in sent) denied.add(deniedKey(tag, subject, k))
            synchronized(this) {
                // The lock makes read, merge and write one step, so concurrent flushes cannot drop
                // each other's keys; with no entry the reply is discarded.
                val cur = entries[subject] ?: return
                // The reply's revision replaces the old one; texts and absent keys are unioned,
                // with new texts winning.
                val merged = Part(part.revision, cur.paid.texts + part.texts, cur.paid.absent + part.absent)
                write(paidFile(subject), merged)
                entries[subject] = Entry(cur.free, merged)
            }
            return
        }
        // No connection, a non-200 answer or an unparsable body all requeue the batch.
        retry(subject, batch)
    }

    private fun retry(subject: String, keys: List<String>) {
        val n = failures[subject] ?: 0
        // Successive failures wait 5 s, 15 s and 45 s; the fourth finds no wait, resets the count,
        // sets failed and drops the batch.
        val wait = RETRY_MS.getOrNull(n)
        if (wait == null) {
            failures.remove(subject)
            failed = true
            return
        }
        failures[subject] = n + 1
        pending.getOrPut(subject) { ConcurrentHashMap.newKeySet() }.addAll(keys)
        // If a flush is already scheduled, the keys join it under that flush's delay.
        if (scheduled.add(subject)) {
            scope.launch {
                delay(wait)
                scheduled.remove(subject)
                flush(subject)
            }
        }
    }

    /**
     * absent holds keys the server reported as missing, which want never requests again.
     */
    private data class Part(
        val revision: Long = 0,
        val texts: Map<String, String> = emptyMap(),
        val absent: Set<String> = emptySet(),
    )

    private class Entry(val free: Part, val paid: Part)

    /**
     * Missing fields default to empty or 0; fields of the wrong type throw, and every caller wraps
     * this in runCatching.
     */
    private fun parsePart(raw: String): Part {
        val o = Json.parseToJsonElement(raw).jsonObject
        return Part(
            revision = o["revision"]?.jsonPrimitive?.content?.toLongOrNull() ?: 0,
            texts = o["texts"]?.jsonObject?.mapValues { it.value.jsonPrimitive.content } ?: emptyMap(),
            absent = o["absent"]?.jsonArray?.map { it.jsonPrimitive.content }?.toSet() ?: emptySet(),
        )
    }

    private fun toJson(part: Part): String = buildJsonObject {
        put("revision", part.revision)
        put("texts", JsonObject(part.texts.mapValues { JsonPrimitive(it.value) }))
        put("absent", JsonArray(part.absent.map { JsonPrimitive(it) }))
    }.toString()

    /**
     * Expects a JSON array of objects whose "asked" is the key and "body" the text; a duplicate
     * key keeps its last row.
     */
    private fun fetchFree(subject: String): Part? {
        return runCatching {
            val conn = open("/v1/subject?subject=${URLEncoder.encode(subject, "UTF-8")}")
            try {
                // Because runCatching is inline, this return leaves fetchFree with null, and the
                // finally block still disconnects.
                if (conn.responseCode != 200) return null
                // A missing or non-numeric X-Revision header gives revision 0.
                val revision = conn.getHeaderField("X-Revision")?.toLongOrNull() ?: 0
                val raw = conn.inputStream.bufferedReader().readText()
                val rows = Json.parseToJsonElement(raw).jsonArray
                Part(revision, rows.associate { o ->
                    val row = o.jsonObject
                    row.getValue("asked").jsonPrimitive.content to row.getValue("body").jsonPrimitive.content
                })
            } finally {
                conn.disconnect()
            }
        }.getOrNull()
    }

    /**
     * I/O errors propagate to the caller; a non-200 status gives null.
     */
    private fun request(method: String, path: String, body: String?, purchase: Long?): String? {
        val conn = open(path, purchase)
        conn.requestMethod = method
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        return try {
            if (conn.responseCode != 200) return null
            conn.inputStream.bufferedReader().readText()
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Never throws an IOException: code 0 with a null body means no connection, and a body is read
     * only on 200; each outcome is reported to Server.heard.
     */
    private fun post(path: String, body: String, purchase: Long?): Pair<Int, String?> {
        val conn = try {
            open(path, purchase).also {
                it.requestMethod = "POST"
                it.doOutput = true
                it.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                it.outputStream.use { out -> out.write(body.toByteArray()) }
            }
        } catch (e: IOException) {
            Server.heard(false)
            return 0 to null
        }
        return try {
            val code = conn.responseCode
            Server.heard(true)
            code to if (code == 200) conn.inputStream.bufferedReader().readText() else null
        } catch (e: IOException) {
            Server.heard(false)
            0 to null
        } finally {
            conn.disconnect()
        }
    }

    private fun open(path: String, purchase: Long? = null) =
        (URI("${Server.url}$path").toURL().openConnection() as HttpURLConnection).apply {
            connectTimeout = 3_000
            readTimeout = 5_000
            setRequestProperty("X-Texts", "2")
            // X-Pass is sent only when the session pass is non-empty.
            Account.session?.pass?.takeIf { it.isNotEmpty() }?.let { setRequestProperty("X-Pass", it) }
            if (purchase != null) setRequestProperty("X-Purchase", purchase.toString())
        }

    private fun read(file: File): Part? {
        // A missing, unsealable or unparsable file gives null, which ensure treats as no disk
        // copy.
        if (!file.isFile) return null
        return runCatching { parsePart(String(Platform.current.unseal(file.readBytes()))) }.getOrNull()
    }

    private fun write(file: File, part: Part) {
        file.writeBytes(Platform.current.seal(toJson(part).toByteArray()))
    }

    /**
     * Read from disk on each call, so every check sees the latest checkRevisions write.
     */
    private fun stale(): Set<String> =
        if (!staleFile.isFile) emptySet() else staleFile.readLines().filter { it.isNotBlank() }.toSet()

    private fun unstale(subject: String) = synchronized(this) {
        val current = stale()
        if (subject in current) staleFile.writeText((current - subject).joinToString("\n"))
    }

    private fun state(): Triple<Long, Long, String?> {
        // A missing file gives revision 0 and a null build, which makes checkRevisions query the
        // server; unreadable numbers become 0.
        if (!stateFile.isFile) return Triple(0L, 0L, null)
        val parts = stateFile.readText().split('\t')
        return Triple(
            parts.getOrNull(0)?.toLongOrNull() ?: 0,
            parts.getOrNull(1)?.toLongOrNull() ?: 0,
            parts.getOrNull(2)?.trim(),
        )
    }
}
