package hd.app.chart

/** Цель перехода к секции сводки; [fold] — id шапки, которую нужно раскрыть. */
enum class SummaryTarget(val title: String, val fold: String? = null) {
    TYPE("Тип и авторитет"),
    /**
     * AUTHORITY reuses TYPE's title and DEFINITION reuses CHANNELS'; only fold tells them apart.
     */
    AUTHORITY("Тип и авторитет", fold = "auth-head"),
    DEFINITION("Каналы", fold = "definition-head"),
    PROFILE("Профиль"),
    NODES("Узлы"),
    FIXINGS("Фиксации"),
    VARIABLES("Переменные"),
    CHANNELS("Каналы"),
    CENTERS("Центры"),
}
