// A stand-in for the app's server (hd.app.data.Server.url), which can't be had: it serves the text, account,
// billing, sync and telemetry calls the app makes, from memory, on 127.0.0.1. Sign-in codes go to its log;
// billing always answers unpaid. Settings (system property hd.<name> or env HD_<NAME>): port (default: a free
// one), texts (the texts folder, default stubs/server/texts), providers (sign-in providers, comma-separated),
// offer.version / offer.url / offer.news (the app update offered by /v1/revisions).
package hd.app.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** A setting: the system property `hd.<name>`, else the environment's `HD_<NAME>` (dots become underscores). */
fun setting(name: String): String? =
    System.getProperty("hd.$name") ?: System.getenv("HD_" + name.uppercase().replace('.', '_'))

/** Starts the server by hand; the app is pointed at it with HD_SERVER=<the printed address>. */
fun main() {
    val server = StandInServer().start()
    println("Stand-in server at ${server.url}, texts from ${server.textsDir.absoluteFile.normalize()}")
}

class StandInServer(private val setting: (String) -> String? = ::setting) {
    private class Fail(val status: Int, message: String, val extra: Map<String, JsonElement> = emptyMap()) : Exception(message)
    class Device(val id: Long, val name: String, var lastSeen: Instant, val token: String)
    class Record(val data: String?, val changed: Instant, val rev: Long)
    class Acct(val number: Long, var email: String) {
        val devices = mutableListOf<Device>()
        val logins = linkedSetOf<String>()
        var close: JsonObject? = null
        /** Purchases as the app reads them; billing here never adds one. */
        val purchases = mutableListOf<JsonObject>()
        var sync = false
        val records = linkedMapOf<String, Record>()
    }
    private class Subject(val stamp: String, val rev: Long, val free: Map<String, String>, val paid: Map<String, String>)
    private class Ticket(val provider: String, val key: String, val link: Long?, val until: Instant)

    /** What the server printed: sign-in codes, tickets, requests. */
    val log = CopyOnWriteArrayList<String>()
    /** Telemetry events received, each with the batch's install, app, os and model. */
    val events = CopyOnWriteArrayList<JsonObject>()
    val accounts = linkedMapOf<Long, Acct>()
    val textsDir = File(setting("texts") ?: File(setting("root") ?: ".", "stubs/server/texts").path)
    private val codes = mutableMapOf<String, Pair<String, Instant>>()
    private val passes = mutableMapOf<String, Pair<Long, Instant>>()
    private val tickets = mutableMapOf<String, Ticket>()
    private val payments = mutableMapOf<Long, Long>()
    private val subjects = mutableMapOf<String, Subject>()
    private var head = 0L
    private var syncRev = 0L
    private var ids = 1000L
    private val random = SecureRandom()
    private lateinit var http: HttpServer
    val url: String get() = "http://${http.address.address.hostAddress}:${http.address.port}"
    private val providers get() = setting("providers")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()

    /** Binds 127.0.0.1 at the port setting (0 or none: a free port). Requests are served one at a time. */
    fun start(): StandInServer {
        http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), setting("port")?.toInt() ?: 0), 0)
        http.createContext("/") { answer(it) }
        http.start()
        return this
    }

    fun stop() = http.stop(0)

    private fun say(line: String) { log += line; println(line) }

    private fun answer(x: HttpExchange) {
        val (status, out) = try { 200 to route(Call(x)) } catch (e: Fail) {
            e.status to JsonObject(mapOf<String, JsonElement>("error" to JsonPrimitive(e.message)) + e.extra)
        } catch (e: Exception) { 400 to obj("error" to "Неверный запрос: ${e.message}") }
        say("${x.requestMethod} ${x.requestURI.path} $status")
        val bytes = out.toString().toByteArray()
        x.responseHeaders.set("Content-Type", if (out is JsonElement) "application/json; charset=utf-8" else if (out.toString().startsWith("<")) "text/html; charset=utf-8" else "text/plain; charset=utf-8")
        x.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        x.responseBody.use { it.write(bytes) }
    }

    private inner class Call(val x: HttpExchange) {
        val query = x.requestURI.rawQuery?.split('&')?.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }.orEmpty()
        val json: JsonObject by lazy {
            x.requestBody.readBytes().decodeToString().takeIf { it.isNotBlank() }?.let { Json.parseToJsonElement(it).jsonObject } ?: JsonObject(emptyMap())
        }
        fun str(name: String) = (json[name] as? JsonPrimitive)?.contentOrNull
        fun need(name: String) = str(name) ?: throw Fail(400, "Нет поля $name")
        fun header(name: String): String? = x.requestHeaders.getFirst(name)
        /** The signed-in account and device, from the Bearer token. */
        val who: Pair<Acct, Device> by lazy {
            val token = header("Authorization")?.removePrefix("Bearer ")
            accounts.values.firstNotNullOfOrNull { a -> a.devices.firstOrNull { it.token == token }?.let { a to it } }
                ?.also { it.second.lastSeen = Instant.now() } ?: throw Fail(401, "Вход больше не действует, войдите заново")
        }
        val acct: Acct get() = who.first
    }

    private fun route(c: Call): Any {
        val m = c.x.requestMethod
        val p = c.x.requestURI.path
        val id = p.split('/').getOrNull(3)?.toLongOrNull()
        return when {
            m == "GET" && p == "/v1/subject" -> subject(c)
            m == "POST" && p == "/v1/texts" -> texts(c)
            m == "GET" && p == "/v1/revisions" -> revisions(c)
            m == "POST" && p == "/v1/auth/start" -> authStart(c)
            m == "POST" && p == "/v1/auth/verify" -> verify(c)
            m == "POST" && p == "/v1/auth/pass" -> pass(c.acct)
            m == "GET" && p == "/v1/auth/providers" -> obj("providers" to providers)
            m == "POST" && p == "/v1/auth/oauth/start" -> oauthStart(c)
            m == "GET" && p == "/v1/auth/oauth/approve" -> tickets[c.query["ticket"]]
                ?.let { "<a href=\"ru.talnolor.app://login?ticket=${c.query["ticket"]}\">Вход через ${it.provider} подтверждён (заглушка): вернуться в приложение</a>" }
                ?: throw Fail(404, "Тикет не найден")
            m == "POST" && p == "/v1/auth/oauth/finish" -> oauthFinish(c)
            m == "POST" && p == "/v1/auth/logout" -> obj().also { c.acct.devices.remove(c.who.second) }
            m == "GET" && p == "/v1/account" -> info(c)
            m == "DELETE" && p == "/v1/account" -> obj().also {
                accounts.remove(c.acct.number)
                passes.values.removeIf { it.first == c.acct.number }
            }
            m == "DELETE" && p.startsWith("/v1/account/logins/") -> {
                val provider = p.substringAfterLast('/')
                if (provider !in c.acct.logins) throw Fail(404, "Этот способ входа не привязан")
                if (c.acct.logins.size == 1) throw Fail(409, "Нельзя отвязать последний способ входа")
                c.acct.logins.remove(provider)
                if (provider == "email") c.acct.email = ""
                info(c)
            }
            m == "POST" && p == "/v1/account/email/start" -> {
                val email = email(c)
                if (accounts.values.any { it.email == email && it !== c.acct }) throw Fail(409, "Эта почта уже у другого аккаунта")
                sendCode("email:${c.acct.number}:$email", email)
            }
            m == "POST" && p == "/v1/account/email/verify" -> {
                val email = email(c)
                takeCode(c, "email:${c.acct.number}:$email")
                c.acct.email = email
                c.acct.logins += "email"
                info(c)
            }
            m == "GET" && p == "/v1/purchases" ->
                obj("purchases" to JsonArray(c.acct.purchases), "close" to c.acct.close, "editor" to false)
            m == "POST" && p == "/v1/close" -> close(c)
            m == "POST" && p.matches(Regex("/v1/purchases/\\d+/(renew|moment)")) -> {
                val i = c.acct.purchases.indexOfFirst { it["id"]?.jsonPrimitive?.content == id.toString() }
                if (i < 0) throw Fail(404, "Покупка не найдена")
                val changes = if (p.endsWith("renew")) mapOf("renew" to c.json.getValue("renew"))
                    else mapOf("moment" to JsonPrimitive(c.need("moment")), "offset" to c.json.getValue("offset"))
                JsonObject(c.acct.purchases[i] + changes).also { c.acct.purchases[i] = it }
            }
            m == "POST" && p == "/v1/promo" -> { c.acct; c.need("code"); throw Fail(400, "Промокод не действует") }
            m == "POST" && p == "/v1/pay" -> {
                val amount = mapOf("month" to 299, "year" to 2508)[c.need("plan")] ?: throw Fail(400, "Неизвестный тариф")
                val pay = ++ids
                payments[pay] = c.acct.number
                obj("id" to pay, "url" to "$url/v1/pay/$pay/page", "amount" to amount)
            }
            m == "GET" && p.matches(Regex("/v1/pay/\\d+/page")) -> "Оплата здесь не принимается: это заглушка сервера."
            m == "GET" && p.matches(Regex("/v1/pay/\\d+")) ->
                if (payments[id] == c.acct.number) obj("status" to "pending") else throw Fail(404, "Платёж не найден")
            p == "/v1/pdf" || p.startsWith("/v1/pdf/") -> { c.acct; throw Fail(403, "Расшифровки в PDF не продаются") }
            m == "POST" && p == "/v1/sync/enable" -> {
                if (c.json["consent"]?.jsonPrimitive?.booleanOrNull != true) throw Fail(400, "Нужно согласие")
                c.acct.sync = true
                obj()
            }
            m == "DELETE" && p == "/v1/sync" -> obj().also { c.acct.sync = false; c.acct.records.clear() }
            m == "POST" && p == "/v1/sync" -> sync(c)
            m == "POST" && p == "/v1/telemetry" -> {
                val batch = c.json.getValue("events").jsonArray
                val about = c.json.filterKeys { it != "events" }
                for (e in batch) events += JsonObject(about + e.jsonObject)
                say("telemetry: ${batch.size} events")
                obj("accepted" to batch.size)
            }
            else -> throw Fail(404, "Нет такого адреса: $m $p")
        }
    }

    // Texts: one file per subject in textsDir, `<subject>.txt`; an entry starts with a line
    // `@free <key>` or `@paid <key>` and its body runs to the next entry. Lines before the first are notes.
    private fun scan() {
        val files = textsDir.listFiles { f -> f.name.endsWith(".txt") }.orEmpty().associateBy { it.name.removeSuffix(".txt") }
        for (name in files.keys + subjects.keys) {
            val f = files[name]
            val stamp = f?.let { "${it.lastModified()}:${it.length()}" } ?: ""
            if (subjects[name]?.stamp == stamp) continue
            val free = linkedMapOf<String, String>()
            val paid = linkedMapOf<String, String>()
            var part: MutableMap<String, String>? = null
            var key = ""
            val body = StringBuilder()
            for (line in (f?.readText().orEmpty() + "\n@end").lines()) {
                val entry = Regex("^@(free|paid|end)( .*)?$").find(line)
                if (entry == null) { body.appendLine(line); continue }
                part?.put(key, body.toString().trim())
                body.clear()
                part = when (entry.groupValues[1]) { "free" -> free; "paid" -> paid; else -> null }
                key = entry.groupValues[2].trim()
            }
            subjects[name] = Subject(stamp, ++head, free, paid)
        }
    }

    private fun subjectOf(name: String): Subject { scan(); return subjects[name] ?: Subject("", 0, emptyMap(), emptyMap()) }

    private fun subject(c: Call): JsonArray {
        val s = subjectOf(c.query["subject"] ?: throw Fail(400, "Нет темы"))
        c.x.responseHeaders.set("X-Revision", s.rev.toString())
        return JsonArray(s.free.map { obj("asked" to it.key, "body" to it.value) })
    }

    /** Free keys for everyone; paid ones only under an active subscription of the pass's account. */
    private fun texts(c: Call): JsonObject {
        val holder = c.header("X-Pass")?.let { p ->
            passes[p]?.takeIf { it.second.isAfter(Instant.now()) }?.first ?: throw Fail(403, "Пропуск не действует")
        }
        val s = subjectOf(c.need("subject"))
        val tag = c.header("X-Purchase")
        val open = holder?.let { accounts[it] }?.purchases.orEmpty().any {
            it["kind"]?.jsonPrimitive?.content == "subscription" && (tag == null || it["id"]?.jsonPrimitive?.content == tag) &&
                (it["until"] as? JsonPrimitive)?.contentOrNull?.let { u -> Instant.parse(u).isAfter(Instant.now()) } ?: true
        }
        val keys = c.json.getValue("keys").jsonArray.map { it.jsonPrimitive.content }
        val given = keys.mapNotNull { k -> (s.free[k] ?: s.paid[k]?.takeIf { open })?.let { k to it } }.toMap()
        return obj("revision" to s.rev, "texts" to given,
            "absent" to keys.filter { it !in s.free && it !in s.paid }, "denied" to keys.filter { it in s.paid && !open })
    }

    private fun revisions(c: Call): JsonObject {
        scan()
        val since = c.query["since"]?.toLongOrNull() ?: 0
        val version = setting("offer.version")
        val link = setting("offer.url")
        return obj("revision" to head, "subjects" to subjects.filterValues { it.rev > since }.keys.toList(),
            "app" to if (version != null && link != null) obj("version" to version, "url" to link, "news" to setting("offer.news")) else null)
    }

    // Sign-in.
    private fun email(c: Call) = c.need("email").trim().lowercase().also { if ('@' !in it) throw Fail(400, "Неверный адрес почты") }

    private fun sendCode(slot: String, email: String): JsonObject {
        val code = "%06d".format(random.nextInt(1_000_000))
        codes[slot] = code to Instant.now().plus(Duration.ofMinutes(10))
        say("code for $email: $code")
        return obj()
    }

    private fun takeCode(c: Call, slot: String) {
        val saved = codes[slot]
        if (saved == null || saved.first != c.need("code").trim() || saved.second.isBefore(Instant.now()))
            throw Fail(400, "Неверный или устаревший код")
    }

    private fun authStart(c: Call): JsonObject {
        val email = email(c)
        if (accounts.values.none { it.email == email } && c.json["consent"]?.jsonPrimitive?.booleanOrNull != true)
            throw Fail(400, "Нужно согласие на обработку данных")
        return sendCode("login:$email", email)
    }

    private fun verify(c: Call): JsonObject {
        val email = email(c)
        takeCode(c, "login:$email")
        val acct = accounts.values.firstOrNull { it.email == email } ?: newAccount(email, "email")
        val device = join(c, acct)
        codes.remove("login:$email")
        return session(acct, device)
    }

    private fun newAccount(email: String, login: String) = Acct(++ids, email).also { it.logins += login; accounts[it.number] = it }

    private fun token(bytes: Int) = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also { random.nextBytes(it) })

    /** Adds the calling device: at most two per account, `replace` names one to drop. */
    private fun join(c: Call, acct: Acct): Device {
        c.json["replace"]?.jsonPrimitive?.contentOrNull?.toLongOrNull()?.let { r -> acct.devices.removeIf { it.id == r } }
        if (acct.devices.size >= 2) throw Fail(409, "На аккаунте уже два устройства", mapOf("devices" to devices(acct)))
        return Device(++ids, c.need("device"), Instant.now(), token(32)).also { acct.devices += it }
    }

    private fun devices(acct: Acct) = JsonArray(acct.devices.map { obj("id" to it.id, "name" to it.name, "lastSeen" to it.lastSeen.toString()) })

    /** A pass whose first segment is base64url of "<account number>.<nonce>", valid for a day. */
    private fun pass(acct: Acct): JsonObject {
        val pass = Base64.getUrlEncoder().withoutPadding().encodeToString("${acct.number}.${token(6)}".toByteArray()) + "." + token(16)
        val until = Instant.now().plus(Duration.ofDays(1))
        passes[pass] = acct.number to until
        return obj("pass" to pass, "passUntil" to until.toString(), "sync" to if (acct.sync) true else null)
    }

    private fun session(acct: Acct, d: Device) = JsonObject(obj("token" to d.token, "email" to acct.email) + pass(acct))

    private fun info(c: Call) = obj("current" to c.who.second.id, "devices" to devices(c.acct), "number" to c.acct.number,
        "email" to c.acct.email, "logins" to c.acct.logins.toList())

    private fun oauthStart(c: Call): JsonObject {
        val provider = c.need("provider")
        if (provider !in providers) throw Fail(400, "Вход через $provider недоступен")
        val link = if (c.json["link"]?.jsonPrimitive?.booleanOrNull == true) c.acct.number else null
        val ticket = token(24)
        tickets[ticket] = Ticket(provider, c.need("key"), link, Instant.now().plus(Duration.ofMinutes(10)))
        say("oauth ticket for $provider: $ticket")
        return obj("url" to "$url/v1/auth/oauth/approve?ticket=$ticket")
    }

    /** The stand-in provider's user is the account that linked it, else a new account. */
    private fun oauthFinish(c: Call): JsonObject {
        val name = c.need("ticket")
        val t = tickets[name]?.takeIf { it.until.isAfter(Instant.now()) } ?: throw Fail(400, "Тикет не подходит")
        val hash = MessageDigest.getInstance("SHA-256").digest(c.need("key").toByteArray()).joinToString("") { "%02x".format(it) }
        if (hash != t.key) throw Fail(400, "Тикет не подходит")
        if (t.link != null) {
            if (c.acct.number != t.link) throw Fail(403, "Тикет выдан другому аккаунту")
            c.acct.logins += t.provider
            tickets.remove(name)
            return info(c)
        }
        val acct = accounts.values.firstOrNull { t.provider in it.logins } ?: newAccount("", t.provider)
        val device = join(c, acct)
        tickets.remove(name)
        return session(acct, device)
    }

    // Billing.
    private fun close(c: Call): JsonObject {
        val chart = c.need("chart")
        val moment = Instant.parse(c.need("moment")).toString()
        val old = c.acct.close?.takeIf { it["chart"]?.jsonPrimitive?.content == chart }
        val from = c.acct.close?.get("changeFrom")?.jsonPrimitive?.content?.let { Instant.parse(it) }
        if (old == null && from != null && from.isAfter(Instant.now())) throw Fail(409, "Сменить близкого человека можно с $from")
        val now = Instant.now()
        return obj("chart" to chart, "moment" to moment, "offset" to c.json.getValue("offset"),
            "chosen" to (old?.get("chosen") ?: now.toString()), "changeFrom" to (old?.get("changeFrom") ?: now.plus(Duration.ofDays(30)).toString()))
            .also { c.acct.close = it }
    }

    // Sync: per account, the newer `changed` wins; the answer holds what changed since `since`, and the
    // server's copy of any change it refused.
    private fun sync(c: Call): JsonObject {
        val acct = c.acct
        if (!acct.sync) throw Fail(403, "Синхронизация выключена")
        val since = c.json["since"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 0
        val taken = mutableSetOf<String>()
        val refused = mutableSetOf<String>()
        for (change in c.json["changes"]?.jsonArray.orEmpty()) {
            val o = change.jsonObject
            val key = "${o.getValue("kind").jsonPrimitive.content}:${o.getValue("id").jsonPrimitive.content}"
            val changed = Instant.parse(o.getValue("changed").jsonPrimitive.content)
            val old = acct.records[key]
            if (old != null && !changed.isAfter(old.changed)) { refused += key; continue }
            acct.records[key] = Record((o["data"] as? JsonPrimitive)?.contentOrNull, changed, ++syncRev)
            taken += key
        }
        val items = acct.records.filter { (k, r) -> k !in taken && (r.rev > since || k in refused) }.map { (k, r) ->
            obj("kind" to k.substringBefore(':'), "id" to k.substringAfter(':'), "data" to r.data, "changed" to r.changed.toString())
        }
        return obj("items" to items, "rev" to syncRev)
    }

    private fun json(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to json(it.value) })
        is List<*> -> JsonArray(v.map { json(it) })
        else -> error("not JSON: $v")
    }

    /** A JSON object; null values are left out. */
    private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.filter { it.second != null }.associate { it.first to json(it.second) })
}
