package hd.app.data

/**
 * Kinds of gate, each with its key and the heading shown for it.
 */
enum class GateKind(val key: String, val title: String) {
    /**
     * key is the identifier; title is the heading shown for the kind.
     */
    PERSONAL("personal", "Что кажется вашей проблемой"),
    TRANSPERSONAL("transpersonal", "Что кажется проблемой других"),
    RECEPTOR("receptor", "К чему вас тянет"),
}
