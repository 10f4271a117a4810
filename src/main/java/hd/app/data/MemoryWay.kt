package hd.app.data

/**
 * The six memory ways, each a pair of gates forming one channel.
 */
enum class MemoryWay(val a: Int, val b: Int, val title: String) {
    /**
     * key orders the pair itself, so BODY gives "26-44" whichever of a or b is smaller.
     */
    BODY(26, 44, "Через тело и навык"),
    SUCCESS(32, 54, "Через то, что важно для успеха"),
    FOCUS(9, 52, "Через сосредоточенность"),
    REPEAT(5, 15, "Через повторение"),
    STORY(13, 33, "Через рассказ"),
    IMAGE(11, 56, "Через образ");

    /** "lo-hi", the channel id. */
    val key: String get() = "${minOf(a, b)}-${maxOf(a, b)}"
}
