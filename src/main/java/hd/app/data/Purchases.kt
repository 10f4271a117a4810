/*
 * Keeps the user's purchases, the chosen close person and the editor flag as Compose state. Each
 * is first read from its own file in the data directory, and each is rewritten there whenever new
 * values come back from the server. refresh pulls all three from /v1/purchases, while renew,
 * redeem, payStatus and chooseClose merge a single returned record into the cache. The access
 * checks (open, purchaseFor, lockOf, badge, paid) read only the cached list, so their answers
 * reflect the last store. Disk writes swallow errors, so the in-memory state stays current even
 * when a file cannot be written.
 */
package hd.app.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import hd.app.theme.Platform
import hd.engine.CycleKind
import hd.engine.Julian
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/** Подпись места для карт, восстановленных из покупки. */
const val RESTORED_PLACE = "Город не указан"

/**
 * Покупки пользователя, выбранный близкий человек и режим редактора.
 * Всё это берётся с сервера и кешируется в файлах каталога данных.
 */
object Purchases {

    /**
     * cycleKey yields "saturn-1" to "saturn-3"; only this first key can be opened by a
     * subscription, and the others are matched only by a separate cycle purchase.
     */
    const val SATURN_ANALYSIS_CYCLE = "saturn-1"

    /** За сколько месяцев до дня рождения подписка открывает солнечный возврат. */
    private const val SOLAR_EARLY_MONTHS = 3L

    /**
     * When true, open answers true for every screen, whatever the purchases are; nothing in this
     * object sets it.
     */
    var everything: Boolean = false

    /**
     * Changed only through store, which also rewrites purchases.json. Starts as an empty list when
     * the cache file is missing or cannot be parsed.
     */
    var list by mutableStateOf(load())
        private set

    /**
     * May hold a value while no subscription is live; access decisions go through liveClose
     * instead.
     */
    var close: Close? by mutableStateOf(loadClose())
        private set

    /**
     * Assigned only through show, which skips equal values so observers do not see a redundant
     * write.
     */
    var shown: Shown? by mutableStateOf(null)
        private set

    /**
     * Cycle keys that a subscription opens; any "jupiter-" key is opened the same way in
     * purchaseFor.
     */
    private val SUBSCRIPTION_CYCLES = setOf("lunar", "awakening")

    /** Редактору открыт весь разбор. */
    var editor by mutableStateOf(editorFile.isFile)
        private set

    /** Покупки хотя бы раз сверены с сервером за этот запуск. */
    var loaded by mutableStateOf(false)
        /**
         * Set only after a full refresh succeeds; forget does not reset it, and refresh without a
         * session leaves it unchanged.
         */
        private set

    fun show(value: Shown?) { if (shown != value) shown = value }

    /** Действующая подписка, если она есть. */
    val live: Purchase?
        get() = list.firstOrNull { it.kind == "subscription" && it.active }

    /** Близкий человек учитывается только при действующей подписке. */
    val liveClose: Close?
        get() {
            // Reads the state into a local once, so the null check and the returned value see the
            // same snapshot.
            val c = close
            return if (c == null || live == null) null else c
        }

    /**
     * Returns the first chart whose id and birth day match the close person, and only while a
     * subscription is live.
     */
    fun closeAmong(charts: List<SavedChart>): SavedChart? =
        liveClose?.let { c -> charts.firstOrNull { c.fits(it) } }

    /**
     * Когда подписка открывает солнечный возврат этого года: за [SOLAR_EARLY_MONTHS] месяцев
     * до дня рождения; если дату нельзя перенести в этот год, берётся 1 марта.
     */
    fun solarOpens(chart: SavedChart, year: Int): LocalDate {
        // Example: birthday 1990-07-15 and year 2025 give 2025-07-15, then 2025-04-15 after the
        // three-month shift; withYear turns Feb 29 into Feb 28 in a non-leap year.
        val returned = runCatching { chart.date.withYear(year) }.getOrDefault(LocalDate.of(year, 3, 1))
        return returned.minusMonths(SOLAR_EARLY_MONTHS)
    }

    /**
     * Uses the same predicate as live, so it is true exactly when live is non-null.
     */
    val subscribed: Boolean
        get() = list.any { it.kind == "subscription" && it.active }

    /**
     * Needs an active subscription whose chart id and birth day both match the given chart.
     */
    fun subscribedFor(mine: SavedChart?): Boolean =
        mine != null && list.any { it.kind == "subscription" && it.active && it.fits(mine) }

    /** Карта, на которую оформлена подписка, иначе своя карта. */
    fun me(charts: List<SavedChart>): SavedChart? =
        list.firstOrNull { it.kind == "subscription" && it.active }?.let { p -> charts.firstOrNull { p.fits(it) } }
            ?: MyChart.among(charts)

    /** Подписка с самым поздним сроком действия. */
    val subscription: Purchase?
        get() = list.filter { it.kind == "subscription" }.maxByOrNull { it.until ?: Instant.MIN }

    /**
     * Checks run from cheapest to costliest; the global flags short-circuit before the list is
     * scanned.
     */
    fun open(what: Shown?): Boolean = everything || editor || purchaseFor(what) != null || ownOpen(what)

    private fun ownOpen(what: Shown?): Boolean = what == null && subscribed

    /** Покупка, которая открывает показанный экран, или null. */
    fun purchaseFor(what: Shown?): Purchase? {
        // Purchases that are not subscriptions count only when Features.pdf is on, so every branch
        // below ignores person, pair and cycle purchases when it is off.
        val all = list.filter { it.active && (it.kind == "subscription" || Features.pdf) }
        return when (what) {
            null -> all.firstOrNull { it.kind == "subscription" }
            is Shown.Chart -> all.firstOrNull {
                (it.kind == "subscription" || (it.kind == "person" && live != null)) && it.fits(what.chart)
            }
            is Shown.Couple -> all.firstOrNull {
                // A pair purchase counts only while a subscription is live, and the two charts may
                // match in either order.
                it.kind == "pair" && live != null &&
                    ((it.fits(what.a) && it.fits2(what.b)) || (it.fits(what.b) && it.fits2(what.a)))
            } ?: liveClose?.let { c ->
                // без парной покупки пару открывает подписка на одного, если второй — близкий человек
                all.firstOrNull {
                    // Example: a subscription fits chart a and the close person fits chart b (or
                    // the reverse), so this subscription opens the couple.
                    it.kind == "subscription" &&
                        ((it.fits(what.a) && c.fits(what.b)) || (it.fits(what.b) && c.fits(what.a)))
                }
            }
            is Shown.Cycle -> {
                val chart = what.chart
                val cycle = what.cycle
                // Local helpers keep the chart and cycle fixed across the branches below.
                fun subscriptionFits() = all.firstOrNull { it.kind == "subscription" && it.fits(chart) }
                fun cycleFits() = all.firstOrNull { it.kind == "cycle" && it.cycle == cycle && it.fits(chart) }
                when {
                    // These keys are opened by a subscription only; a separate cycle purchase is
                    // not tried for them.
                    cycle in SUBSCRIPTION_CYCLES || cycle.startsWith("jupiter-") -> subscriptionFits()
                    // When the matching feature flag is off, the key falls through to the else
                    // branch, where only a cycle purchase opens it.
                    cycle == SATURN_ANALYSIS_CYCLE && Features.saturn -> subscriptionFits()
                    cycle == "uranus" && Features.uranus -> subscriptionFits()
                    cycle == "chiron" && Features.chiron -> subscriptionFits()
                    // солнечный возврат: отдельная покупка или подписка, но не раньше solarOpens
                    cycle.startsWith("solar-") -> cycleFits()
                        ?: cycle.removePrefix("solar-").toIntOrNull()
                            ?.takeUnless { solarOpens(chart, it).isAfter(LocalDate.now()) }
                            ?.let { subscriptionFits() }
                    else -> cycleFits()
                }
            }
            // The group screen needs Features.penta and then any active subscription.
            Shown.Group -> if (Features.penta) all.firstOrNull { it.kind == "subscription" } else null
        }
    }

    /**
     * Counts a purchase of any kind that matches the chart either as its first or as its second
     * chart.
     */
    fun paid(c: SavedChart): Boolean = list.any { it.active && (it.fits(c) || it.fits2(c)) }

    fun badge(c: SavedChart): String? {
        // Only first-chart matches are considered, so the second chart of a pair gets no badge; a
        // subscription wins over a person purchase.
        val mine = list.filter { it.active && it.fits(c) }
        return when {
            mine.any { it.kind == "subscription" } -> "подписка"
            mine.any { it.kind == "person" } && Features.pdf -> "расшифровка"
            else -> null
        }
    }

    /** Ключ цикла; номер возврата — прожитые юлианские годы, делённые на период планеты. */
    fun cycleKey(kind: CycleKind, jd: Double, birth: Instant): String {
        // The return moment is converted from a Julian day before its year or age is taken.
        val at = Julian.toInstant(jd)
        return when (kind) {
            CycleKind.LUNAR_RETURN -> "lunar"
            // The year is taken in UTC, so a return near New Year is keyed by its UTC year.
            CycleKind.SOLAR_RETURN -> "solar-" + at.atOffset(ZoneOffset.UTC).year
            // Example: 24 years after birth gives 24 / 11.86 ≈ 2.02, which rounds to 2 and yields
            // "jupiter-2"; 5 years gives 0.42, which rounds to 0 and is clamped up to 1.
            CycleKind.JUPITER_RETURN -> "jupiter-" +
                (((at.epochSecond - birth.epochSecond) / (365.25 * 86400) / 11.86).roundToInt()).coerceIn(1, 8)
            // Example: 59 years gives 59 / 29.46 ≈ 2.003, which yields "saturn-2"; the result is
            // clamped to the range 1..3.
            CycleKind.SATURN_RETURN -> "saturn-" +
                (((at.epochSecond - birth.epochSecond) / (365.25 * 86400) / 29.46).roundToInt()).coerceIn(1, 3)
            CycleKind.URANUS_OPPOSITION -> "uranus"
            CycleKind.CHIRON_RETURN -> "chiron"
        }
    }

    /** Сверить покупки, близкого человека и режим редактора с сервером. */
    fun refresh() {
        // Without a session, all three caches are cleared and the method returns without a
        // request.
        if (Account.session == null) { forget(); return }
        val r = Account.request("GET", "/v1/purchases")
        // The list is stored first; if the close or editor fields fail to parse after this, the
        // new list stays while the other two keep their old values.
        store(r.getValue("purchases").jsonArray.map { parse(it.jsonObject) })
        storeClose((r["close"] as? JsonObject)?.let { parseClose(it) })
        // Only a literal JSON true turns editor mode on; a missing field or any other value turns
        // it off.
        storeEditor(r["editor"]?.jsonPrimitive?.booleanOrNull == true)
        loaded = true
        // Runs after the stores, so it sees the refreshed subscription and editor state.
        if (live == null && !editor) TextStore.forgetPaid()
    }

    /**
     * The server's response, not the local chart, becomes the stored close person; the offset is
     * sent in minutes.
     */
    fun chooseClose(c: SavedChart): Close {
        val chosen = parseClose(Account.request("POST", "/v1/close", buildJsonObject {
            put("chart", c.id)
            put("moment", c.moment.instant.toString())
            put("offset", c.moment.offset.totalSeconds / 60)
        }))
        storeClose(chosen)
        return chosen
    }

    fun refreshQuietly() {
        // Any failure, including a partly applied refresh, is dropped, and the cached state stays
        // as it was last stored.
        runCatching { refresh() }
    }

    /**
     * Conditions are tested in order and the first match gives the message, so a subscription
     * outranks the close person, which outranks any other purchase.
     */
    fun lockOf(c: SavedChart): String? = when {
        list.any { it.active && it.kind == "subscription" && it.fits(c) } -> "На эту карту оформлена подписка"
        liveClose?.fits(c) == true -> "Это ваш близкий человек"
        list.any { it.active && (it.fits(c) || it.fits2(c)) } -> "На эту карту есть покупка"
        else -> null
    }

    /** Подписка или близкий человек, оформленные на эту карту с другой датой рождения. */
    fun lostDay(c: SavedChart): Pair<String, LocalDate>? {
        // Same chart id but a different birth day; a subscription is reported before the close
        // person.
        list.firstOrNull {
            it.active && it.kind == "subscription" && it.chart == c.id && it.birthDay != c.date
        }?.let { return "Подписка оформлена" to it.birthDay }
        return liveClose
            ?.takeIf { it.chart == c.id && it.birthDay != c.date }
            ?.let { "Близкий человек выбран" to it.birthDay }
    }

    /** Перенести покупки и близкого человека на новый момент рождения карты. */
    fun moved(c: SavedChart) {
        // The new moment is sent as a UTC instant plus an offset in minutes, the same encoding
        // that parse reads back.
        val instant = c.moment.instant
        val offset = c.moment.offset.totalSeconds / 60
        // fits still requires the stored birth day to equal the chart's date, so only a change of
        // time within the same day is sent here; pair purchases and purchases already at this
        // moment are skipped.
        list.filter {
            it.active && it.kind != "pair" && it.fits(c) && (it.moment != instant || it.offsetMin != offset)
        }.forEach { p ->
            Account.request("POST", "/v1/purchases/${p.id}/moment", buildJsonObject {
                put("moment", instant.toString())
                put("offset", offset)
            })
        }
        // The close person is updated through chooseClose, which also stores the server's answer.
        liveClose
            ?.takeIf { it.fits(c) && !(it.moment == instant && it.offsetMin == offset) }
            ?.let { chooseClose(c) }
        // Per-purchase responses are ignored, and the final refresh reloads everything; if any
        // request throws, the later ones and this refresh do not run.
        refresh()
    }

    fun renew(p: Purchase, on: Boolean) {
        // Only the entry with the same id is replaced; if no entry has that id, the list stays
        // equal and store does nothing.
        val updated = parse(Account.request("POST", "/v1/purchases/${p.id}/renew",
            buildJsonObject { put("renew", on) }))
        store(list.map { if (it.id == updated.id) updated else it })
    }

    fun redeem(code: String, place: String, chart: SavedChart, chart2: SavedChart? = null, cycle: String? = null): Purchase {
        val purchase = parse(Account.request("POST", "/v1/promo", buildJsonObject {
            // Trimmed and upper-cased with Locale.ROOT, so " ab12 " is sent as "AB12" whatever the
            // device locale is.
            put("code", code.trim().uppercase(Locale.ROOT))
            put("place", place)
            put("chart", chart.id)
            put("moment", chart.moment.instant.toString())
            put("offset", chart.moment.offset.totalSeconds / 60)
            if (chart2 != null) {
                put("chart2", chart2.id)
                put("moment2", chart2.moment.instant.toString())
                put("offset2", chart2.moment.offset.totalSeconds / 60)
            }
            if (cycle != null) put("cycle", cycle)
        }))
        // The redeemed purchase goes to the front of the list, and any older copy with the same id
        // is dropped.
        store(listOf(purchase) + list.filter { it.id != purchase.id })
        return purchase
    }

    /**
     * Nothing is stored locally; the purchase appears only once payStatus returns it.
     */
    fun pay(plan: String, renew: Boolean, chart: SavedChart): PayStart {
        val r = Account.request("POST", "/v1/pay", buildJsonObject {
            put("plan", plan)
            put("renew", renew)
            put("chart", chart.id)
            put("moment", chart.moment.instant.toString())
            put("offset", chart.moment.offset.totalSeconds / 60)
        })
        // Reads the literal text of the primitive, so the id is accepted whether the server sends
        // it quoted or as a number.
        val id = r.getValue("id").jsonPrimitive.content.toLong()
        val url = r.str("url")!!
        return PayStart(id, url, r["amount"]?.jsonPrimitive?.intOrNull ?: 0)
    }

    fun payStatus(id: Long): Pair<String, Purchase?> {
        val r = Account.request("GET", "/v1/pay/$id")
        val purchase = (r["purchase"] as? JsonObject)?.let { parse(it) }
        // Merged the same way as in redeem, with the new record first and no duplicate id.
        if (purchase != null) {
            store(listOf(purchase) + list.filter { it.id != purchase.id })
        }
        return r.str("status")!! to purchase
    }

    /**
     * The second chart's fields are sent with a "2" suffix, and only when a second chart is given.
     */
    fun startPdf(c: SavedChart, c2: SavedChart? = null): PdfJob =
        parsePdf(Account.request("POST", "/v1/pdf", buildJsonObject {
            put("chart", c.id)
            put("moment", c.moment.instant.toString())
            put("offset", c.moment.offset.totalSeconds / 60)
            put("name", c.name)
            put("place", c.city.label)
            if (c2 != null) {
                put("chart2", c2.id)
                put("moment2", c2.moment.instant.toString())
                put("offset2", c2.moment.offset.totalSeconds / 60)
                put("name2", c2.name)
                put("place2", c2.city.label)
            }
        }))

    fun pdfStatus(id: Long): PdfJob = parsePdf(Account.request("GET", "/v1/pdf/$id"))

    /** Дождаться готовности расшифровки (до двух минут) и оплатить её промокодом. */
    fun pdfPromo(id: Long, code: String): Purchase {
        // The deadline is two minutes and polls run every 2 s, so there are roughly 60 blocking
        // checks at most.
        val deadline = System.currentTimeMillis() + 120000
        while (true) {
            val job = pdfStatus(id)
            if (job.status == "ready") break
            // Any status other than queued or building, or passing the deadline, ends the wait
            // with an error.
            if (job.status !in setOf("queued", "building") || System.currentTimeMillis() > deadline) {
                throw IllegalStateException("Не получилось подготовить расшифровку, попробуйте позже")
            }
            Thread.sleep(2000L)
        }
        val job = parsePdf(Account.request("POST", "/v1/pdf/$id/promo", buildJsonObject {
            put("code", code.trim().uppercase(Locale.ROOT))
        }))
        // The paid purchase is looked up only after a full refresh; first throws if the job
        // carries no purchase id or the list does not contain it.
        refresh()
        return list.first { it.id == job.purchase }
    }

    /**
     * The purchase id may arrive as a string or a number; anything that is not a valid long
     * becomes null.
     */
    private fun parsePdf(o: JsonObject): PdfJob = PdfJob(
        o.getValue("id").jsonPrimitive.content.toLong(),
        o.str("status")!!,
        o.str("purchase")?.toLongOrNull(),
        o.str("url"),
        o.str("until")?.let { Instant.parse(it) },
    )

    /**
     * Clears the list, the close person and editor mode in memory and deletes or empties their
     * files; loaded is left as it is.
     */
    fun forget() {
        store(emptyList())
        storeClose(null)
        storeEditor(false)
    }

    private val file: File
        get() = File(Platform.current.dataDir, "purchases.json")

    /** Запомнить список и записать его на диск; ошибки записи не мешают работе. */
    private fun store(value: List<Purchase>) {
        // Structural equality of the data classes lets an unchanged list skip the write, but only
        // while the cache file exists.
        if (value == list && file.isFile) return
        list = value
        runCatching { file.writeText(JsonArray(value.map { toJson(it) }).toString()) }
    }

    private fun load(): List<Purchase> = runCatching {
        Json.parseToJsonElement(file.readText()).jsonArray.map { parse(it.jsonObject) }
    }.getOrDefault(emptyList())

    private val editorFile: File
        get() = File(Platform.current.dataDir, "editor.txt")

    private fun storeEditor(value: Boolean) {
        // Skips only when the value is unchanged and the presence of the file already matches it.
        if (value == editor && value == editorFile.isFile) return
        editor = value
        runCatching { if (value) editorFile.writeText("1") else editorFile.delete() }
    }

    private val closeFile: File
        get() = File(Platform.current.dataDir, "close.json")

    private fun storeClose(value: Close?) {
        // The file should exist exactly when a close person is set; the write is skipped only when
        // the value is unchanged and that holds.
        if (value == close && (value == null) != closeFile.isFile) return
        close = value
        runCatching {
            if (value == null) {
                closeFile.delete()
            } else {
                closeFile.writeText(buildJsonObject {
                    put("chart", value.chart)
                    put("moment", value.moment.toString())
                    put("offset", value.offsetMin)
                    put("chosen", value.chosen.toString())
                    put("changeFrom", value.changeFrom.toString())
                }.toString())
            }
        }
    }

    private fun loadClose(): Close? = runCatching {
        parseClose(Json.parseToJsonElement(closeFile.readText()).jsonObject)
    }.getOrNull()

    /**
     * A missing moment, chosen or changeFrom makes Instant.parse throw; a missing offset becomes 0
     * minutes, which is UTC.
     */
    private fun parseClose(o: JsonObject): Close = Close(
        o.str("chart")!!,
        Instant.parse(o.str("moment")),
        o["offset"]?.jsonPrimitive?.intOrNull ?: 0,
        Instant.parse(o.str("chosen")),
        Instant.parse(o.str("changeFrom")),
    )

    /**
     * Returns null both for a missing key and for a JSON null.
     */
    private fun JsonObject.str(name: String): String? = this[name]?.jsonPrimitive?.contentOrNull

    /**
     * The id, kind, chart, moment and created fields are required and throw when absent; the other
     * fields fall back to null, false or 0.
     */
    private fun parse(o: JsonObject): Purchase = Purchase(
        o.getValue("id").jsonPrimitive.content.toLong(),
        o.str("kind")!!,
        o.str("chart")!!,
        Instant.parse(o.str("moment")),
        o["offset"]?.jsonPrimitive?.intOrNull ?: 0,
        o.str("chart2"),
        o.str("moment2")?.let { Instant.parse(it) },
        o["offset2"]?.jsonPrimitive?.intOrNull,
        o.str("cycle"),
        o.str("until")?.let { Instant.parse(it) },
        o["renew"]?.jsonPrimitive?.booleanOrNull ?: false,
        o["price"]?.jsonPrimitive?.intOrNull ?: 0,
        o.str("promo"),
        Instant.parse(o.str("created")),
        o.str("file"),
        o.str("fileUntil")?.let { Instant.parse(it) },
    )

    /**
     * Uses the same keys as parse, so the cached file reads back into equal objects; optional
     * fields that are null are left out.
     */
    private fun toJson(p: Purchase): JsonObject = buildJsonObject {
        put("id", p.id)
        put("kind", p.kind)
        put("chart", p.chart)
        put("moment", p.moment.toString())
        put("offset", p.offsetMin)
        p.chart2?.let { put("chart2", it) }
        p.moment2?.let { put("moment2", it.toString()) }
        p.offset2Min?.let { put("offset2", it) }
        p.cycle?.let { put("cycle", it) }
        p.until?.let { put("until", it.toString()) }
        put("renew", p.renew)
        put("price", p.price)
        p.promo?.let { put("promo", it) }
        put("created", p.created.toString())
        p.file?.let { put("file", it) }
        p.fileUntil?.let { put("fileUntil", it.toString()) }
    }
}
