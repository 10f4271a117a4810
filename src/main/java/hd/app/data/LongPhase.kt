package hd.app.data

/** Wo im Durchgang das beobachtete Datum liegt. */
enum class LongPhase(val id: String) {
    /**
     * AHEAD and ENTER share the id "enter", so ids are not unique.
     */
    AHEAD("enter"),
    ENTER("enter"),
    MIDDLE("middle"),
    EXIT("exit"),
    PAUSE("pause"),
    AFTER("after"),
}
