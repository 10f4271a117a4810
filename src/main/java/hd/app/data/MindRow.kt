/*
 * Three mind-form rows, each pairing a lowercase key with a Russian title.
 */
package hd.app.data

/** Строки формы ума. */
enum class MindRow(val key: String, val title: String) {
    VOICE("voice", "голос"),
    HEART("heart", "сердце"),
    MIND("mind", "ум");
}
