package hd.engine

/**
 * Четыре Переменные.
 */
data class Variables(
    val determination: VariableArrow,
    val environment: VariableArrow,
    val awareness: VariableArrow,
    val perspective: VariableArrow,
) {
    /** Все четыре по порядку: детерминация, среда, осознанность, перспектива. */
    val all: List<VariableArrow> get() = listOf(determination, environment, awareness, perspective)

    /** Строка вида `<> / ><`: детерминация и среда, затем осознанность и перспектива. */
    override fun toString(): String = buildString {
        append(sign(determination)).append(sign(environment))
        append(" / ")
        append(sign(awareness)).append(sign(perspective))
    }

    /**
     * Any arrow other than LEFT prints as ">", the same split that VariableFamily uses for its L
     * and R letters.
     */
    private fun sign(v: VariableArrow) = if (v.arrow == Arrow.LEFT) "<" else ">"
}
