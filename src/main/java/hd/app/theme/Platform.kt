/*
 * Holds the one PlatformBits instance set at startup; reading current before install throws
 * IllegalStateException.
 */
package hd.app.theme

object Platform {
    private var bits: PlatformBits? = null

    val installed: Boolean get() = bits != null

    fun install(value: PlatformBits) {
        bits = value
    }

    val current: PlatformBits
        get() = checkNotNull(bits) { "Platform.install не вызван при запуске" }
}
