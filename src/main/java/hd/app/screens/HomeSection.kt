package hd.app.screens

// Разделы главного экрана с заголовками
enum class HomeSection(val title: String) {
    /**
     * sectionAt must get a branch for any new entry.
     */
    CHARTS("Мои карты"),
    CYCLES("Жизненные циклы"),
    PAIRS("Отношения"),
    GROUPS("Группы"),
    DREAM("Карты сна")
}
