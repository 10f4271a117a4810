package hd.app.chart

/** Вид элемента длинного списка. */
enum class LongKind(val code: String) { TRIGGER("trigger"), SLOW("slow"), NATAL("natal"), OWN("own"), ACCENT("accent") }
