package hd.app.data

import androidx.compose.runtime.mutableStateOf
import hd.app.theme.Platform
import hd.app.theme.seal
import hd.app.theme.unseal
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/**
 * Вход в аккаунт. На устройстве хранится запечатанный файл сеанса:
 * токен, почта и пропуск со сроком действия.
 */
object Account {
    private val sessionState = mutableStateOf<Session?>(null)
    val session: Session? get() = sessionState.value

    /** Подсказка почты из ответа на вход через провайдера; сбрасывается, когда у аккаунта есть почта. */
    private val emailHintState = mutableStateOf<String?>(null)
    val emailHint: String? get() = emailHintState.value

    /** Открыто ли показанное покупками. */
    val unlocked: Boolean get() = Purchases.open(Purchases.shown)

    private val file get() = File(Platform.current.dataDir, "account.bin")
    private val legacy get() = File(Platform.current.dataDir, "account.txt")

    fun load() {
        // Any failure to read or unseal the sealed file yields null, and only then is the legacy
        // plain file tried.
        val sealed = runCatching { if (file.isFile) String(Platform.current.unseal(file.readBytes()), Charsets.UTF_8) else null }.getOrNull()
        val plain = if (sealed == null) runCatching { legacy.takeIf { it.isFile }?.readText(Charsets.UTF_8) }.getOrNull() else null
        val text = sealed ?: plain
        // A missing key or bad timestamp leaves no session. If that text came from the legacy
        // file, the store below then takes the sign-out path and deletes both files.
        sessionState.value = text?.let { runCatching { parse(it) }.getOrNull() }
        // Однократно перевести прежний открытый файл в запечатанный формат.
        if (plain != null) store(session)
    }

    private fun parse(text: String): Session {
        // Lines split at the first '=', so values may contain '='. Lines without '=' are dropped,
        // and a repeated key keeps its last value.
        val map = text.lines().filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
        return Session(
            token = map.getValue("token"),
            email = map.getValue("email"),
            pass = map["pass"] ?: "",
            passUntil = map["passUntil"].orEmpty().takeIf { it.isNotEmpty() }?.let { Instant.parse(it) } ?: Instant.EPOCH,
        )
    }

    private fun store(value: Session?) {
        // Тот же сеанс, уже записанный в запечатанный файл, повторно не пишется.
        val quiet = value != null && value == session && file.isFile && !legacy.isFile
        sessionState.value = value
        if (value == null) {
            // Выход: стереть файлы сеанса и забыть синхронизацию, покупки и платные тексты.
            file.delete()
            legacy.delete()
            Sync.forget()
            Purchases.forget()
            TextStore.forgetPaid()
            return
        }
        if (quiet) return
        file.parentFile?.mkdirs()
        val text = listOf(
            "token=${value.token}",
            "email=${value.email}",
            "pass=${value.pass}",
            "passUntil=${value.passUntil}",
        ).joinToString("\n")
        file.writeBytes(Platform.current.seal(text.toByteArray(Charsets.UTF_8)))
        legacy.delete()
    }

    /** Шаг 1: код на почту. [consent] — согласие пользователя. */
    fun start(email: String, consent: Boolean) {
        call("POST", "/v1/auth/start", buildJsonObject { put("email", email); put("consent", consent) })
    }

    /**
     * Шаг 2: подтвердить код. Новый логин вмещается в лимит устройств;
     * путь с заменой — повторный вызов со [replace] из ошибки DeviceLimit.
     */
    fun verify(email: String, code: String, replace: Long? = null) {
        val json = call("POST", "/v1/auth/verify", buildJsonObject {
            put("email", email); put("code", code); put("device", Platform.current.deviceName)
            if (replace != null) put("replace", replace)
        })
        store(Session(json.text("token")!!, json.text("email")!!, json.text("pass")!!, Instant.parse(json.text("passUntil"))))
        // Сервер сообщил о копии для синхронизации — принять её.
        if (json.text("sync") == "true") Sync.adopt()
        Binding.ask = Binding.Ask.AFTER_LOGIN
    }

    /** Обновить пропуск, молча при неудаче. */
    fun refreshQuietly() {
        runCatching { refresh() }
    }

    /** Обновить пропуск, только если он истекает в течение часа. */
    @Synchronized
    fun freshPass() {
        val current = session ?: return
        // Example: at 12:00, a pass valid until 12:59 is refreshed, but one valid until 13:01 is
        // not.
        if (current.passUntil.isBefore(Instant.now().plusSeconds(3_600))) refreshQuietly()
    }

    /** Получить новый пропуск с сервера. */
    fun refresh() {
        val current = session ?: return
        val json = authorized("POST", "/v1/auth/pass", current)
        store(current.copy(pass = json.text("pass")!!, passUntil = Instant.parse(json.text("passUntil"))))
        // Сервер сообщил о копии для синхронизации — принять её.
        if (json.text("sync") == "true") Sync.adopt()
    }

    /**
     * Номер аккаунта из пропуска: первая часть до точки в base64url,
     * в ней — число до следующей точки.
     */
    fun number(): Long? {
        val pass = session?.pass ?: return null
        val part = pass.substringBefore('.').takeIf { it.isNotEmpty() } ?: return null
        return runCatching {
            // Example: a first part decoding to "42.abc" gives 42. Bad base64 or a non-numeric
            // prefix gives null.
            String(Base64.getUrlDecoder().decode(part), Charsets.UTF_8).substringBefore('.').toLong()
        }.getOrNull()
    }

    /** Данные входа: номер, список устройств с признаком текущего и почта. */
    fun info(): AccountInfo? {
        val current = session ?: return null
        return infoOf(authorized("GET", "/v1/account", current))
    }

    private fun infoOf(json: JsonObject): AccountInfo {
        val current = json.getValue("current").jsonPrimitive.long
        val devices = devicesOf(json)
        // A number that is absent, not a primitive, or not numeric becomes 0.
        val number = (json["number"] as? JsonPrimitive)?.content?.toLongOrNull() ?: 0L
        val email = json.text("email").orEmpty()
        val logins = json["logins"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList()
        val info = AccountInfo(current, devices, number, email, logins)
        // Сервер — источник правды о почте.
        session?.takeIf { it.email != info.email }?.let { store(it.copy(email = info.email)) }
        // The hint is only cleared, never set, here, and only when the server reports a non-empty
        // email.
        if (info.email.isNotEmpty()) emailHintState.value = null
        return info
    }

    /** Какие способы входа умеет сервер. */
    fun providers(): List<String> =
        runCatching {
            call("GET", "/v1/auth/providers", null)["providers"]?.jsonArray
                ?.map { it.jsonPrimitive.content } ?: emptyList()
        }.getOrDefault(emptyList())

    /** Начатый вход, ждущий возврата из браузера. */
    private class Pending(val key: String, val provider: String, val link: Boolean, val at: Instant)

    private val pendingFile get() = File(Platform.current.dataDir, "login.bin")
    private const val PENDING_SECONDS = 600L

    private fun savePending(p: Pending) {
        val text = "key=${p.key}\nprovider=${p.provider}\nlink=${p.link}\nat=${p.at}"
        pendingFile.parentFile?.mkdirs()
        pendingFile.writeBytes(Platform.current.seal(text.toByteArray(Charsets.UTF_8)))
    }

    private fun loadPending(): Pending? = runCatching {
        val map = String(Platform.current.unseal(pendingFile.readBytes()), Charsets.UTF_8).lines()
            .filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
        // Unreadable, incomplete and expired records all return null. Expiry comes PENDING_SECONDS
        // (ten minutes) after the start.
        Pending(map.getValue("key"), map.getValue("provider"), map["link"] == "true", Instant.parse(map.getValue("at")))
    }.getOrNull()?.takeIf { it.at.isAfter(Instant.now().minusSeconds(PENDING_SECONDS)) }

    /** Начать вход через внешний провайдер: сервер возвращает ссылку для браузера. */
    fun oauthStart(provider: String, consent: Boolean, link: Boolean = false): String {
        // 32 random bytes encode to 43 base64url characters without padding. Only this verifier's
        // hash leaves the device at start.
        val verifier = ByteArray(32).also { SecureRandom().nextBytes(it) }
            .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
        // SHA-256 as lowercase hex: always 64 characters.
        val key = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        val body = buildJsonObject {
            put("provider", provider); put("key", key); put("consent", consent)
            if (link) put("link", true)
        }
        // Привязка к уже вошедшему аккаунту идёт с токеном сеанса.
        val json = if (link) request("POST", "/v1/auth/oauth/start", body) else call("POST", "/v1/auth/oauth/start", body)
        // Saved only after the server answered, so a failed start leaves any earlier pending login
        // untouched.
        savePending(Pending(verifier, provider, link, Instant.now()))
        return json.text("url") ?: throw AccountError("Сервер не дал адрес входа")
    }

    /** Способ, начатый и ещё не завершённый. */
    fun pendingProvider(): String? = loadPending()?.provider

    /**
     * Завершить вход тикетом из приложения. Новый логин вмещается в лимит
     * устройств; путь с заменой — повторный вызов с [replace], как у почты.
     * Возвращает true, если способ входа привязан к текущему аккаунту.
     */
    fun oauthFinish(ticket: String, replace: Long? = null): Boolean {
        val p = loadPending() ?: throw AccountError("Вход начат слишком давно — нажмите кнопку входа ещё раз")
        val body = buildJsonObject {
            put("ticket", ticket); put("key", p.key)
            put("device", Platform.current.deviceName)
            if (replace != null) put("replace", replace)
        }
        // Linking keeps the current session. The pending record is deleted only after success, so
        // a failed finish can be retried within the window.
        if (p.link) {
            infoOf(request("POST", "/v1/auth/oauth/finish", body))
            pendingFile.delete()
            return true
        }
        val json = call("POST", "/v1/auth/oauth/finish", body)
        // Тикет использован: повторно он не годится.
        pendingFile.delete()
        // A provider login may carry no email, so it is stored as empty and the hint from the
        // response is kept instead.
        store(Session(json.text("token")!!, json.text("email").orEmpty(), json.text("pass")!!, Instant.parse(json.text("passUntil"))))
        emailHintState.value = json.text("emailHint")
        if (json.text("sync") == "true") Sync.adopt()
        Binding.ask = Binding.Ask.AFTER_LOGIN
        return false
    }

    /** Забыть начатый вход. */
    fun oauthForget() { pendingFile.delete() }

    /** Отвязать способ входа. */
    fun unlink(provider: String): AccountInfo =
        infoOf(request("DELETE", "/v1/account/logins/$provider"))

    /** Привязать почту: запросить код. */
    fun emailStart(email: String) {
        request("POST", "/v1/account/email/start", buildJsonObject { put("email", email) })
    }

    fun emailVerify(email: String, code: String): AccountInfo =
        infoOf(request("POST", "/v1/account/email/verify", buildJsonObject { put("email", email); put("code", code) }))

    /** Выйти на этом устройстве. */
    fun logout() {
        val current = session ?: return
        // Server failure is ignored, so signing out always clears local state.
        runCatching { authorized("POST", "/v1/auth/logout", current) }
        store(null)
    }

    /** Удалить аккаунт на сервере и выйти. */
    fun delete() {
        val current = session ?: return
        // Read before store(null), which clears the session the number comes from.
        val number = number()
        // If this throws for any reason but 401, the session is kept and nothing is erased.
        authorized("DELETE", "/v1/account", current)
        store(null)
        // Запомнить номер удалённого аккаунта.
        number?.let { Binding.erased = it }
    }

    /** Запрос с токеном текущего сеанса. */
    internal fun request(method: String, path: String, body: JsonObject? = null): JsonObject {
        val current = session ?: throw AccountError("Сначала войдите")
        return authorized(method, path, current, body)
    }

    private fun authorized(method: String, path: String, current: Session, body: JsonObject? = null): JsonObject =
        try {
            call(method, path, body, token = current.token)
        } catch (e: Unauthorized) {
            // Сеанс отозван сервером: токен больше не годится.
            store(null)
            throw AccountError(e.message ?: "Вход больше не действует, войдите заново")
        }

    /** Сообщение при отсутствии связи с сервером. */
    private const val NO_SERVER = "Нет связи с сервером. Проверьте интернет и попробуйте ещё раз"

    private fun call(method: String, path: String, body: JsonObject?, token: String? = null): JsonObject {
        val connection = try {
            (URI(Server.url + path).toURL().openConnection() as HttpURLConnection).apply {
                requestMethod = method
                // Connect waits at most 5 s and reading at most 10 s. A timeout is an IOException
                // and becomes NO_SERVER.
                connectTimeout = 5_000
                readTimeout = 10_000
                token?.let { setRequestProperty("Authorization", "Bearer $it") }
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
            }
        } catch (_: IOException) {
            throw AccountError(NO_SERVER)
        }
        try {
            // Reading the status is where the request actually goes out on many failures, so an
            // IOException here also means no server.
            val code = try { connection.responseCode } catch (_: IOException) {
                throw AccountError(NO_SERVER)
            }
            // errorStream can be null for an error with no body, which then yields an empty
            // object.
            val text = try {
                (if (code < 400) connection.inputStream else connection.errorStream)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            } catch (_: IOException) {
                throw AccountError(NO_SERVER)
            }
            val json = text?.takeIf { it.isNotBlank() }
                ?.let { runCatching { Json.parseToJsonElement(it).jsonObject }.getOrNull() }
                ?: JsonObject(emptyMap())
            val message = json.text("error") ?: "Сервер ответил ошибкой $code"
            when {
                code < 400 -> return json
                // 401 — токен отозван или просрочен: отдельный тип, чтобы сбросить сеанс.
                code == 401 -> throw Unauthorized(message)
                // A 409 without a devices list is reported as a plain AccountError.
                code == 409 && json.containsKey("devices") -> throw DeviceLimit(message, devicesOf(json))
                else -> throw AccountError(message, code)
            }
        } finally {
            // Runs on both success and every thrown error.
            connection.disconnect()
        }
    }

    private fun devicesOf(json: JsonObject): List<DeviceInfo> =
        json.getValue("devices").jsonArray.map { d ->
            d.jsonObject.let { o ->
                DeviceInfo(o.getValue("id").jsonPrimitive.long, o.text("name").orEmpty(), Instant.parse(o.text("lastSeen")))
            }
        }

    /** null в полезной нагрузке приходит как JsonNull, а не отсутствием поля. */
    private fun JsonObject.text(name: String): String? =
        (this[name] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

    /** Токен отозван или сеанс удалён. */
    private class Unauthorized(message: String) : Exception(message)
}
