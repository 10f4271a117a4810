/*
 * Reads classpath resources through this class's loader, giving null when the loader or resource
 * is absent.
 */
package hd.app.data

import java.io.InputStream

/** Чтение ресурсов из classpath. */
object Resources {
    fun stream(path: String): InputStream? =
        Resources::class.java.classLoader?.getResourceAsStream(path)

    fun bytes(path: String): ByteArray? = stream(path)?.use { it.readBytes() }

    fun text(path: String): String? = bytes(path)?.toString(Charsets.UTF_8)
}
