/*
 * Collects anonymous usage events and crash records, gated by the user's consent and by whether
 * this build sends telemetry, and posts them to the server in batches. Events go first into an
 * in-memory list, persist() moves them into a queue file with one JSON object per line, and
 * flush() sends the crash file and then the queue file, trimming each on success and adding
 * readable lines to the journal. Consent flags, the monthly install id and the journal live in one
 * JSON state file that load() reads once and save() rewrites whole. A single lock guards the
 * shared list, flags and file rewrites, and each public entry point calls load() itself before
 * trusting the flags.
 */
package hd.app.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import hd.app.theme.Platform
import java.io.File
import java.net.URI
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Телеметрия: согласие пользователя, локальная очередь событий и отправка на сервер. */
object Telemetry {
    /** шлёт ли эта сборка телеметрию: только установленная и с известной версией. */
    val platformSends: Boolean get() = Platform.installed && Platform.current.version != null
    /**
     * Before load() these flags hold true, so askNotice stays false until real state is read.
     * After loading, a missing key gives enabled true but noticed and adsNoticed false, so the
     * notice then has to be shown.
     */
    var enabled by mutableStateOf(true); private set
    /** уведомление о телеметрии уже показано. */
    var noticed by mutableStateOf(true); private set
    /** видел ли пользователь вопрос про подбор рекламы. */
    var adsNoticed by mutableStateOf(true); private set
    /** показывать ли уведомление при запуске: только в сборке, которая шлёт телеметрию, и если
     *  уведомление ещё не показано либо телеметрия включена, а про рекламу ещё не спрошено. */
    val askNotice: Boolean get() = platformSends && (!noticed || enabled && !adsNoticed)
    /** журнал того, что реально ушло. */
    var journal by mutableStateOf<List<String>>(emptyList()); private set
    /** идентификатор установки (анонимный) + месяц, за который он действителен. */
    private var install = ""; private var month = ""
    /**
     * Applied both to the in-memory list, which drops its oldest entry, and to the queue file,
     * which keeps its newest lines.
     */
    private const val QUEUE = 500           // локальная очередь не больше
    /**
     * Maximum number of lines kept in the journal.
     */
    private const val JOURNAL = 100
    private val pending = mutableListOf<String>()
    private val lock = Any()
    /**
     * Makes load() run only once per process, so later calls are cheap.
     */
    private var loaded = false

    private val dir get() = Platform.current.dataDir
    private val stateFile get() = File(dir, "telemetry.json")
    private val queueFile get() = File(dir, "telemetry-queue.jsonl")
    private val crashFile get() = File(dir, "telemetry-crash.jsonl")

    private var fresh = false  // первый запуск этой установки: файла состояния ещё нет
    fun load(): Unit = synchronized(lock) {
        if (loaded) return; loaded = true
        // A missing or unparseable state file gives null here, and every field below falls back to
        // its default.
        val o = runCatching { Json.parseToJsonElement(stateFile.readText()).jsonObject }.getOrNull()
        // Checked separately from parsing, so a corrupt but existing file is not counted as a
        // first run.
        fresh = !stateFile.exists()
        enabled = o?.get("enabled")?.jsonPrimitive?.boolean ?: true
        noticed = o?.get("noticed")?.jsonPrimitive?.boolean ?: false
        adsNoticed = o?.get("ads_noticed")?.jsonPrimitive?.boolean ?: false
        install = o?.get("install")?.jsonPrimitive?.content ?: ""
        month = o?.get("month")?.jsonPrimitive?.content ?: ""
        journal = o?.get("journal")?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList()
    }
    private fun save() {
        val o = buildJsonObject {
            put("enabled", enabled); put("noticed", noticed); put("ads_noticed", adsNoticed)
            put("install", install); put("month", month)
            put("journal", JsonArray(journal.map { JsonPrimitive(it) }))
        }
        // Write errors are swallowed, so the in-memory state can be newer than the file.
        runCatching { dir.mkdirs(); stateFile.writeText(o.toString()) }
    }

    fun turn(value: Boolean): Unit = synchronized(lock) {
        load()
        if (value) adsNoticed = true   // включение телеметрии заодно отмечает вопрос про рекламу как отвеченный
        // Saves even when the value is unchanged, because the line above may have set adsNoticed.
        if (value == enabled) { save(); applyAds(); return }
        enabled = value
        // Turning telemetry off discards every unsent event, both in memory and in both files.
        if (!value) runCatching { pending.clear(); queueFile.delete(); crashFile.delete() }
        save()
        applyAds()
        // Logged after enabled is set, so the event passes the consent check in event(). The lock
        // is reentrant, so the nested call does not block.
        if (value) event("telemetry_toggled", "enabled" to true)
    }
    /** уведомление просмотрено: запомнить это и применить выбор про рекламу. */
    fun markNoticed(): Unit = synchronized(lock) { load(); noticed = true; adsNoticed = true; save(); applyAds() }

    /** ответ на уведомление: телеметрия включается или выключается, уведомление больше не показывается. */
    fun answerNotice(allowed: Boolean) { turn(allowed); markNoticed() }

    /** передать платформе, разрешена ли реклама (только в сборке, которая шлёт телеметрию). */
    fun applyAds() { if (platformSends) Platform.current.ads(adsAllowed) }

    /** событие для рекламной платформы — только если реклама разрешена. */
    fun ads(name: String) { if (platformSends && adsAllowed) Platform.current.adsEvent(name) }

    /** реклама разрешена, если телеметрия включена и вопрос про рекламу уже отвечен. */
    val adsAllowed: Boolean get() = enabled && adsNoticed

    /** событие первого запуска — один раз на установку. */
    fun firstRun() {
        synchronized(lock) {
            load()
            // Clearing fresh and saving creates the state file, so later launches are not counted
            // as a first run.
            if (fresh) { fresh = false; save(); event("app_first_run") }
        }
    }

    /** идентификатор установки, меняется раз в месяц (месяц считается по UTC). */
    private fun installId(): String {
        // YearMonth uses its year-month text form, so the id is renewed the first time it is used
        // in a new UTC month.
        val m = java.time.YearMonth.now(java.time.ZoneOffset.UTC).toString()
        // A random UUID without dashes gives a 32-character hex id.
        if (install.isEmpty() || month != m) { install = UUID.randomUUID().toString().replace("-", ""); month = m; save() }
        return install
    }

    /** записать событие в очередь — только если сборка шлёт телеметрию и она включена. */
    fun event(name: String, vararg params: Pair<String, Any>) {
        // Checked before taking the lock, so builds that never send skip the lock entirely.
        if (!platformSends) return
        synchronized(lock) { load()
            if (!enabled) return
            val e = buildJsonObject {
                put("name", name); put("at", Instant.now().toString())
                put("params", buildJsonObject { for ((k, v) in params) put(k, primitive(v)) })
            }.toString()
            pending.add(e)
            // With 500 queued events, the 501st pushes out the oldest one.
            if (pending.size > QUEUE) pending.removeAt(0)  // очередь переполнена — отбрасываем самое старое
        }
    }

    /** перенести накопленное в файл очереди. */
    fun persist(): Unit = synchronized(lock) {
        if (pending.isEmpty()) return
        runCatching {
            // Existing lines are put before the pending ones, so takeLast keeps the newest 500
            // events overall.
            val all = (if (queueFile.isFile) queueFile.readLines().filter { it.isNotBlank() } else emptyList()) + pending
            queueFile.writeText(all.takeLast(QUEUE).joinToString("\n") + "\n")
            // Cleared only if the write succeeded; on failure the events stay pending for the next
            // call.
            pending.clear()
        }
    }

    /**
     * Numbers and booleans pass through unchanged. Other values keep only ASCII letters, digits
     * and _.-:@, up to 60 characters, so "Hello world!" becomes "Helloworld".
     */
    private fun primitive(v: Any): JsonPrimitive = when (v) {
        is Boolean -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        else -> JsonPrimitive(v.toString().filter { (it.isLetterOrDigit() && it < '\u0080') || it in "_.-:@" }.take(60))
    }

    /** краш — записать в отдельный файл класс исключения и первое место в коде hd.*. */
    fun crash(error: Throwable) {
        if (!platformSends) return
        runCatching {
            load(); if (!enabled) return
            // The first stack frame from the hd. package.
            val frame = error.stackTrace.firstOrNull { it.className.startsWith("hd.") }
            val where = listOfNotNull(error::class.simpleName, frame?.let { "${it.fileName}:${it.lineNumber}" }).joinToString("@")
            val e = buildJsonObject {
                put("name", "crash"); put("at", Instant.now().toString())
                put("params", buildJsonObject { put("where", primitive(where)) })
            }.toString()
            // Appended straight to the file, without the pending list, so the record is on disk
            // even if the process dies next.
            synchronized(lock) { crashFile.appendText(e + "\n") }
        }
    }

    /** отправить краши и очередь на /v1/telemetry. При ошибке файлы остаются до следующей попытки. */
    fun flush() {
        if (!platformSends) return
        load()
        if (!enabled) return
        persist()
        // Crashes are sent without the install id; only queued events carry it.
        send(crashFile, null); send(queueFile, synchronized(lock) { installId() })
    }

    /** отправить до 100 событий из файла; при успехе убрать их из файла и добавить в журнал. */
    private fun send(file: File, install: String?) {
        // Only the read is done under the lock; the network call below runs outside it.
        val lines = synchronized(lock) { if (file.isFile) file.readLines().filter { it.isNotBlank() } else emptyList() }
        if (lines.isEmpty()) return
        // Lines that fail to parse are skipped; at most the first 100 parsed events go in one
        // batch.
        val parsed = lines.mapNotNull { l -> runCatching { l to Json.parseToJsonElement(l).jsonObject }.getOrNull() }.take(100)
        val events = parsed.map { it.second }
        val p = Platform.current
        val body = buildJsonObject {
            if (install != null) put("install", install)
            // Each run of characters other than digits and dots becomes '-', then the ends are
            // trimmed: "1.2.3-beta" becomes "1.2.3".
            put("app", (p.version ?: "").replace(Regex("[^0-9.]+"), "-").trim('-'))
            put("os", p.osVersion ?: ""); put("model", p.model ?: "")
            put("events", buildJsonArray { events.forEach { add(it) } })
        }.toString()
        val ok = runCatching {
            val c = (URI("${Server.url}/v1/telemetry").toURL().openConnection() as java.net.HttpURLConnection)
            try {
                c.requestMethod = "POST"; c.connectTimeout = 5000; c.readTimeout = 10000; c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.outputStream.use { it.write(body.toByteArray()) }
                val code = c.responseCode; code in 200..299 || c.responseCode == 400 // 400 тоже считается доставкой: такую пачку не повторяем
            } finally { c.disconnect() }
        }.getOrDefault(false)
        // On failure both files are left as they are, for the next flush().
        if (!ok) return
        synchronized(lock) {
            val cur = if (file.isFile) file.readLines().filter { it.isNotBlank() } else emptyList()
            // Removes exactly the lines that were sent; lines appended meanwhile stay for the next
            // batch.
            val sent = parsed.map { it.first }.toMutableList()
            val left = cur.filter { !sent.remove(it) }
            if (left.isEmpty()) file.delete() else file.writeText(left.joinToString("\n") + "\n")
            // журнал отправленного — новые сверху
            val logLines = events.map { e ->
                val at = runCatching { Instant.parse(e["at"]!!.jsonPrimitive.content) }.getOrNull()?.atZone(java.time.ZoneId.systemDefault())
                // Day, month, hour and minute in the device's time zone, for example "07.03
                // 14:05".
                val ts = at?.let { "%02d.%02d %02d:%02d".format(it.dayOfMonth, it.monthValue, it.hour, it.minute) } ?: ""
                val pr = (e["params"] as? JsonObject)?.entries?.joinToString(" ") { it.key + "=" + it.value.jsonPrimitive.content } ?: ""
                // Empty parts are dropped and the rest are joined with " · ".
                listOf(ts, e["name"]?.jsonPrimitive?.content ?: "", pr).filter { it.isNotEmpty() }.joinToString(" · ")
            }.reversed()
            // New entries go on top, and the list is capped at JOURNAL lines before saving.
            journal = (logLines + journal).take(JOURNAL); save()
        }
    }
}
