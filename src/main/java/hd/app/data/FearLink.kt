package hd.app.data

/** Отношение чужого определения к центру страха. */
enum class FearLink(val key: String) {
    /**
     * HIT, PAIR and LOUD come only when our center is open but defined in the pair.
     */
    HIT("hit"),
    PAIR("pair"),
    LOUD("loud"),   // центр определён в паре, но связи врат нет
    ABSENT("absent"),
    STEADY("steady"),
    QUIET("quiet"),
}
