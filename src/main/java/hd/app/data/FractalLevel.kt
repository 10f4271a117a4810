package hd.app.data

/** How far two charts repeat each other, read off body, mind and the shared variable. */
enum class FractalLevel(val key: String) {
    /** Body and mind repeat and the two share the same variable. */
    FULL("full"),
    /** Body and mind repeat, without the same variable. */
    BOTH("both"),
    /** Only the body repeats. */
    BODY("body"),
    /** Only the mind repeats. */
    MIND("mind"),
    /** No fractal. */
    NONE("none"),
}
