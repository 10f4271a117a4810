package hd.app.screens

/** The About screen's sections and their titles. */
enum class AboutPage(val title: String) {
    /**
     * Declaration order sets entries and ordinal order, so reordering changes both.
     */
    ABOUT("О программе"),
    PRIVACY("Политика"),
    LICENSES("Лицензии"),
}
