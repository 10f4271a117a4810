package hd.app.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import hd.app.theme.Platform
import java.io.File
import kotlin.math.max
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * App update offers: the host names the newest release, it is cached in the data
 * directory, and an [Offer] is shown when that release is newer than the running build.
 */
object AppUpdate {

  /** One offered release: its version, where to get it, and an optional note. */
  class Offer(val version: String, val url: String, val news: String?)

  /** The offer currently shown, or null. */
  var offer by mutableStateOf<Offer?>(null)
    private set

  private var loaded = false

  /** The cached update state. */
  private val file: File get() = File(Platform.current.dataDir, "update.json")

  /** Read the cache and show any standing offer — once per launch, installed builds only. */
  fun load() {
    // Marked loaded before reading, so a missing or unreadable cache is not retried this launch.
    if (loaded || !Platform.installed) return
    loaded = true
    offer = decide(runCatching { Json.parseToJsonElement(file.readText()).jsonObject }.getOrNull())
  }

  /** Cache the release the host just named and show an offer if it is newer. The
   * `later` stamp is kept only while the version stays the same. */
  fun heard(answer: JsonObject) {
    val app = answer["app"] as? JsonObject ?: return
    val version = app["version"]?.jsonPrimitive?.content ?: return
    val url = app["url"]?.jsonPrimitive?.content ?: return
    // Read before the write below, or the earlier later stamp would be lost.
    val prev = runCatching { Json.parseToJsonElement(file.readText()).jsonObject }.getOrNull()
    val cached = buildJsonObject {
      put("version", version)
      put("url", url)
      app["news"]?.jsonPrimitive?.content?.let { put("news", it) }
      // The later stamp rides along for the SAME version only — a new release is news.
      if (prev?.get("version")?.jsonPrimitive?.content == version)
        prev?.get("later")?.jsonPrimitive?.longOrNull?.let { put("later", it) }
    }
    // A failed write is ignored; the offer still comes from the release just heard.
    runCatching { file.writeText(cached.toString()) }
    offer = decide(cached)
  }

  /** Postpone the offer by stamping the cache with the current time, and hide it. */
  fun later() {
    // With no readable cache there is nothing to stamp, so the offer is only hidden for now.
    val cached = runCatching { Json.parseToJsonElement(file.readText()).jsonObject }.getOrNull() ?: run {
      offer = null
      return
    }
    // Replaces any earlier stamp, so the quiet period restarts from now.
    val stamped = JsonObject(cached + ("later" to JsonPrimitive(System.currentTimeMillis())))
    runCatching { file.writeText(stamped.toString()) }
    offer = null
  }

  /** The offer for the cached release: only when it is newer than the running build
   * and was not postponed within the last [QUIET_DAYS] days. */
  private fun decide(cached: JsonObject?): Offer? {
    cached ?: return null
    val version = cached["version"]?.jsonPrimitive?.content ?: return null
    val url = cached["url"]?.jsonPrimitive?.content ?: return null
    // Without a running version nothing can be compared, so no offer.
    val running = Platform.current.version ?: return null
    val ours = number(running)
    // Parts compare as numbers: "2.10" beats "2.9", and equal versions give no offer.
    if (!newer(number(version), ours)) return null
    val laterStamp = cached["later"]?.jsonPrimitive?.longOrNull
    // 3 days is 259,200,000 ms. The trailing 1000L makes the last product Long.
    if (laterStamp != null && System.currentTimeMillis() - laterStamp < QUIET_DAYS * 24 * 60 * 60 * 1000L) return null
    return Offer(version, url, cached["news"]?.jsonPrimitive?.content)
  }

  /** The numbers of the first dotted digit run in [version]: "2.93" → [2, 93];
   * empty when there is none. */
  internal fun number(version: String): List<Int> =
    Regex("""\d+(?:\.\d+)*""").find(version)?.value?.split('.')?.map { it.toInt() } ?: emptyList()

  /** Whether [a] is above [b], part by part, missing parts counting as 0. False when
   * either is empty. */
  internal fun newer(a: List<Int>, b: List<Int>): Boolean {
    if (a.isEmpty() || b.isEmpty()) return false
    // [2, 9] against [2, 9, 1] compares 0 with 1 in the third part, so it is not newer.
    val n = max(a.size, b.size)
    for (i in 0 until n) {
      val x = if (i in a.indices) a[i] else 0
      val y = if (i in b.indices) b[i] else 0
      if (x != y) return x > y
    }
    return false
  }

  /** How long a postponed offer stays hidden. */
  private const val QUIET_DAYS = 3
}
