package hd.app.chart

/** How the cycle's channel relates to the reader's own gates. */
enum class CycleLink(val code: String, val title: String) {
    EM("em", "Замыкает канал с вашими воротами"),
    COMP("comp", "У вас одни ворота, у программы весь канал"),
    DOM("dom", "Весь канал из программы, у вас ничего"),
    HANG("hang", "Висящие ворота"),
    /**
     * Shares the code "repeat" with CycleInfluence.REPEAT, so codes are unique only within one
     * enum.
     */
    REPEAT("repeat", "Повтор — в ваших воротах"),
}
