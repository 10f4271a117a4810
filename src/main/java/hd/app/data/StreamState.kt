package hd.app.data

/**
 * Что о потоке по воротам задано. key – ключ состояния; title – краткий русский ярлык.
 */
enum class StreamState(val key: String, val title: String) {
    CHANNEL("channel", "канал потока определён"),
    GATES("gates", "только ворота"),
    NONE("none", "ворот потока нет");
}
