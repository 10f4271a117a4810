package hd.app.theme

import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import java.io.File
import java.security.SecureRandom
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Platform-specific services; members with bodies are defaults an implementation may override.
 */
interface PlatformBits {

    /** Иконка по пути ресурса (например, `planets/<name>`). */
    fun icon(resource: String, density: Density): Painter?

    fun font(path: String, bytes: ByteArray, weight: FontWeight): Font

    val dataDir: File

    /** По умолчанию true. */
    val debuggable: Boolean get() = true

    val model: String? get() = null
    val osVersion: String? get() = null
    val version: String? get() = null

    val deviceName: String get() = "Компьютер"

    val oauth: Boolean get() = false

    /** Реклама. По умолчанию — заглушки. */
    fun ads(allowed: Boolean) {}
    fun adsEvent(name: String) {}

    /** Разрешены ли напоминания. По умолчанию false. */
    val alerts: Boolean get() = false

    /** Спросить разрешение на напоминания. Возвращает результат через `done`. */
    fun askAlertPermission(done: (Boolean) -> Unit) { done(alerts) }

    /** Запланировать (или отменить, `hour = null`) напоминание на этот час.
     *  По умолчанию ничего не делает. */
    fun scheduleAlerts(hour: Int?) {}

    /** Ключ AES для запечатывания текстов. Хранится в `texts.key` в [dataDir];
     *  если файла нет или его длина не 32 байта, создаётся новый случайный ключ. */
    fun textKey(): SecretKey = synchronized(this) {
        // Runs under the lock on this, so two concurrent first calls cannot each write a different
        // key.
        val file = File(dataDir, "texts.key")
        // A missing file or one not exactly 32 bytes long is ignored and replaced, so anything
        // sealed with the old key can no longer be unsealed.
        val saved = file.takeIf { it.isFile }?.readBytes()?.takeIf { it.size == 32 }
        val bytes = saved ?: ByteArray(32).also {
            // 32 random bytes give an AES-256 key.
            SecureRandom().nextBytes(it)
            file.writeBytes(it)
        }
        SecretKeySpec(bytes, "AES")
    }
}
