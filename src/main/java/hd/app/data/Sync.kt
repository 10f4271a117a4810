package hd.app.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import hd.app.theme.Platform
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/**
 * Server-assisted sync of the user's charts and folders between their devices.
 *
 * Each item (a chart or a folder) is compared against the hash of its last synced
 * version; a changed item is pushed with a timestamp taken at push time, and an item
 * pulled from the server replaces the local one only when it is newer than the local mark.
 */
object Sync {
    private var loaded = false

    /** Whether sync is turned on on this device. */
    var enabled by mutableStateOf(false)
        private set

    /** The last time a sync round finished; null means never on this device. */
    var last by mutableStateOf<Instant?>(null)
        private set

    /** Why the last round did not complete, or null while sync keeps up. */
    var problem by mutableStateOf<String?>(null)
        private set

    /** The server's revision, sent as `since` to ask only for what changed. */
    private var rev = 0L

    /** key ("chart:<id>" / "folder:<id>") -> hash and change time of the version
     *  last synced. */
    private var index: Map<String, SyncMark> = emptyMap()

    private val file get() = File(Platform.current.dataDir, "sync.json")

    /** Throw the in-memory state away and load it again from the file. */
    internal fun reload() {
        // Cleared so the load below reads the file again instead of returning early.
        loaded = false
        enabled = false; problem = null; last = null; rev = 0
        index = emptyMap()
        load()
    }

    fun load() {
        if (loaded) return
        // Set before parsing, so a broken file is not parsed again on every call. Fields read
        // before the failing one keep their values.
        loaded = true
        runCatching {
            // Returns from load itself, since runCatching is inline; a missing file leaves the
            // defaults.
            if (!file.isFile) return
            val o = Json.parseToJsonElement(file.readText()).jsonObject
            enabled = o["enabled"]?.jsonPrimitive?.content == "true"
            rev = o["rev"]?.jsonPrimitive?.long ?: 0L
            last = o.text("last")?.let(Instant::parse)
            index = o["items"]?.jsonObject?.mapValues { (_, v) ->
                val m = v.jsonObject
                // A mark without a parsable "c" throws and drops the whole index read.
                SyncMark(m.text("h").orEmpty(), Instant.parse(m.text("c")))
            } ?: emptyMap()
        }
    }

    private fun store() {
        runCatching {
            file.parentFile?.mkdirs()
            val state = buildJsonObject {
                put("enabled", enabled); put("rev", rev); last?.let { put("last", it.toString()) }
                put("items", buildJsonObject {
                    for ((key, mark) in index) put(key, buildJsonObject {
                        put("h", mark.hash); put("c", mark.changed.toString())
                    })
                })
            }.toString()
            // Write a sibling temp file and swap it in, so a crash mid-write never
            // leaves this file truncated or half an object.
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(state)
            // renameTo may refuse to replace an existing file, so the old one is removed and the
            // rename tried again.
            if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
        }
    }

    /** Turn sync on at the server and start from a fresh index. */
    fun enable() {
        load()
        Account.request("POST", "/v1/sync/enable", buildJsonObject { put("consent", true) })
        // Set only after the request returns, so a failed request leaves local state as it was.
        enabled = true; problem = null; rev = 0; index = emptyMap()   // fresh start
        store()
    }

    /** Turn sync on locally, without the consent request that [enable] sends.
     *  Does nothing if sync is already on. */
    fun adopt() {
        load()
        if (enabled) return
        enabled = true; problem = null; rev = 0; index = emptyMap()   // start from the server
        store()
    }

    /** Turn sync off, ask the server to erase everything (DELETE /v1/sync) and
     *  record the account as erased. */
    fun disableAndErase() {
        // Read before forget and the request, while the account number is still available.
        val n = Account.number()
        Account.request("DELETE", "/v1/sync")
        forget()
        if (n != null) Binding.erased = n
    }

    fun forget() {
        load()
        enabled = false; problem = null; rev = 0; index = emptyMap(); last = null
        store()
    }

    /**
     * One sync round. Needs sync enabled, a live session and completed migration;
     * otherwise null. Returns the merged store instead of applying it; see [commit].
     */
    fun exchange(local: Snapshot): SyncResult? {
        load()
        // A skipped round leaves problem untouched.
        if (!enabled || Account.session == null || !Binding.migrated()) return null
        val n = Account.number() ?: return null
        // Only this account's own charts and folders are synced.
        val s = Snapshot(local.charts.filter { it.owner == n }, local.folders.filter { it.owner == n })
        // One stamp for the whole round: every change pushed now carries the same time.
        val stamp = Instant.now()
        val current = records(s)

        // Collect dirty items before the request: their marks decide which pulled items are stale.
        val out = linkedMapOf<String, Pair<String?, Instant>>() // key → {record or null, stamp}
        for ((key, record) in current)
            // A key with no mark compares null against a hash, so new items always count as
            // changed.
            if (index[key]?.hash != hash(record)) out[key] = record to stamp
        // A deleted item: synced before, gone now.
        for ((key, mark) in index) if (key !in current && mark.hash.isNotEmpty())
            out[key] = null to stamp

        val reply = try {
            Account.request("POST", "/v1/sync", buildJsonObject {
                put("since", rev)
                put("changes", buildJsonArray {
                    for ((key, change) in out) add(buildJsonObject {
                        // Both splits use the first ':', so "chart:a:b" sends kind "chart" and id
                        // "a:b".
                        put("kind", key.substringBefore(':')); put("id", key.substringAfter(':'))
                        // A deletion is sent without `data`.
                        change.first?.let { put("data", it) }
                        put("changed", change.second.toString())
                    })
                })
            })
        } catch (e: AccountError) {
            // 403: sync was turned off on another device.
            if (e.status == 403) {
                // forget clears problem, so the message is set after it.
                forget()
                problem = "Синхронизацию выключили на другом устройстве"
                Binding.erased = n
            } else problem = e.message
            return null
        }
        // Marks take this round's pushes first, so pulled items are compared against the push
        // stamp rather than the older synced time.
        val marks = index.toMutableMap()
        for ((key, change) in out)
            marks[key] = SyncMark(change.first?.let(::hash).orEmpty(), change.second)
        // Apply the pulled items as a patch over this account's records; an item pushed
        // this round is kept unless the server's copy is newer.
        val patched = current.toMutableMap()
        for (item in reply.getValue("items").jsonArray) {
            val o = item.jsonObject
            val key = "${o.text("kind")}:${o.text("id")}"
            val data = o.text("data")
            val changed = Instant.parse(o.text("changed"))
            val mark = marks[key]
            // A pulled item wins only when strictly newer than its mark. Since this round's pushes
            // already carry the stamp, an equal time keeps the local copy.
            if (mark != null && !changed.isAfter(mark.changed)) continue
            if (data == null) patched.remove(key) else patched[key] = data
            // A pulled deletion stores an empty hash and so becomes such a tombstone too.
            marks[key] = SyncMark(data?.let(::hash).orEmpty(), changed)
        }
        val merged = build(patched, s, n)
        // The merged result is kept alongside the input it was built from. Nothing is applied
        // until commit.
        return SyncResult(Binding.merge(local, merged, n), marks,
            reply.getValue("rev").jsonPrimitive.long).also { it.before = local }
    }

    /** Один обмен над сохранёнными картами и папками. Пришедшее с сервера здесь не
     *  применяется: такой обмен не фиксируется и достаётся обмену экрана ([exchange], [commit]). */
    fun run() {
        val result = runCatching { exchange(Snapshot(Storage.load(), Storage.loadFolders())) }.getOrNull() ?: return
        if (!result.changed) commit(result)
    }

    /**
     * Take ownership of what [exchange] produced: adopt its marks and revision and
     * mark the round as finished.
     */
    fun commit(result: SyncResult) {
        // Compared before the fields are overwritten. A round that moved nothing skips the write.
        val moved = result.index != index || result.rev != rev
        index = result.index; rev = result.rev; last = Instant.now(); problem = null
        // Persist the new marks – otherwise every restart re-pushes these items with
        // a fresh timestamp and uploads the whole list again.
        if (moved) store()
    }

    /** The synced slice of the store, keyed, rendered canonically so equal content
     *  always hashes equally. */
    private fun records(s: Snapshot): Map<String, String> = buildMap {
        for (c in s.charts) put("chart:${c.id}", buildJsonObject {
            put("name", c.name)
            put("date", c.date.toString()); put("time", c.time.toString())
            put("city", c.city.name); put("region", c.city.region); put("zone", c.city.zone)
            c.folder?.let { put("folder", it) }   // owner is not part of the record
        }.toString())
        s.folders.forEachIndexed { i, f -> put("folder:${f.id}", buildJsonObject {
            // The position is part of the record, so reordering folders changes their hashes and
            // pushes them.
            put("name", f.name); put("order", i)   // the folder's position in the list
        }.toString()) }
    }

    /**
     * Rebuilds a snapshot from [records]. A chart equal to its local copy keeps that
     * copy, and the local chart order is restored, since chart records do not carry it.
     */
    private fun build(records: Map<String, String>, s: Snapshot, n: Long): Snapshot {
        val parsed = records.mapValues { Json.parseToJsonElement(it.value).jsonObject }
        val local = s.charts.associateBy { it.id }
        // A record that fails to parse is skipped instead of aborting the round.
        val charts = parsed.filterKeys { it.startsWith("chart:") }.mapNotNull { (key, o) ->
            runCatching {
                val id = key.substringAfter(':')
                val chart = SavedChart(id, name = o.text("name").orEmpty(),
                    date = LocalDate.parse(o.text("date")), time = LocalTime.parse(o.text("time")),
                    city = City(o.text("city").orEmpty(), o.text("region").orEmpty(), o.text("zone") ?: "UTC"),
                    folder = o.text("folder"), owner = n)
                // An unchanged local chart keeps the field the record does not carry.
                val existing = local[id]
                if (existing != null && existing.copy(existing.id, existing.name, existing.date,
                        existing.time, existing.city, existing.folder, null) == chart) existing else chart
            }.getOrNull()
        }
        // Charts with no local position sort last. sortedBy is stable, so they keep record order
        // among themselves.
        val order = s.charts.withIndex().associate { it.value.id to it.index }
        return Snapshot(
            charts.sortedBy { order[it.id] ?: Int.MAX_VALUE },
            parsed.filterKeys { it.startsWith("folder:") }
                .map { (k, o) -> Folder(k.substringAfter(':'), o.text("name").orEmpty(), n) to
                    (o["order"]?.jsonPrimitive?.int ?: Int.MAX_VALUE) }
                .sortedWith(compareBy({ it.second }, { it.first.name })).map { it.first })
    }

    /**
     * Hex SHA-1 (40 characters), used only to tell whether a record changed.
     */
    private fun hash(s: String): String =
        MessageDigest.getInstance("SHA-1").digest(s.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /** The field's text, or null when it is missing, JSON null or not a primitive. */
    private fun JsonObject.text(name: String): String? =
        (this[name] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
}
