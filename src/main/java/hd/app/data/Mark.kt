package hd.app.data

/** Emphasis on a position: exaltation, detriment, both or none. */
enum class Mark { NONE, EXALTATION, DETRIMENT, BOTH }
