package hd.engine

/**
 * Тема отношений по числу определённых центров в композите: от 9-0 до 5-4.
 */
enum class ConnectionTheme(val defined: Int, val open: Int) {
    NOWHERE_TO_RUN(9, 0), HAVE_SOME_FUN(8, 1), WORK_TO_DO(7, 2),
    BETTER_TO_BE_FREE(6, 3), NOT_A_RELATIONSHIP(5, 4);

    /**
     * For example, WORK_TO_DO gives "7-2". Defined plus open always equals 9.
     */
    val code: String get() = "$defined-$open"

    companion object {
        /**
         * Returns null for counts below 5 or above 9.
         */
        fun of(definedCenters: Int): ConnectionTheme? = entries.find { it.defined == definedCenters }
    }
}
