package hd.app.chart

/** Вид элемента MineItem. */
enum class MineKind { CHANNEL, OWN, LINE }
