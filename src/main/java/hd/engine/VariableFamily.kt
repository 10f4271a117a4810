package hd.engine

/**
 * Семейство переменных — четыре стрелки: по две на стороне Дизайна и
 * на стороне Личности. Стрелки независимы, поэтому семейств ровно
 * 2 в четвёртой степени = 16. Код семейства — «DLR PRR», по одной
 * букве на стрелку.
 */
data class VariableFamily(
    val designDependent: Arrow,
    val designIndependent: Arrow,
    val personalityDependent: Arrow,
    val personalityIndependent: Arrow,
) {
    /** Код стороны Дизайна, например «DLL». */
    val design: String get() = "D" + letter(designDependent) + letter(designIndependent)
    /** Код стороны Личности, например «PLL». */
    val personality: String get() = "P" + letter(personalityDependent) + letter(personalityIndependent)

    override fun toString(): String = "$design $personality"

    companion object {
        /** Все 16 семейств. */
        val ALL: List<VariableFamily> = buildList {
            // The design dependent arrow varies slowest and the personality independent one
            // fastest. The list has 16 entries only if Arrow has exactly two.
            for (dd in Arrow.entries) for (di in Arrow.entries)
                for (pd in Arrow.entries) for (pi in Arrow.entries)
                    add(VariableFamily(dd, di, pd, pi))
        }

        private fun letter(a: Arrow) = if (a == Arrow.LEFT) "L" else "R"

        /** Разбор «DLR PRR». */
        fun parse(text: String): VariableFamily {
            // Splitting on runs of spaces or slashes accepts "DLR PRR", "DLR/PRR" and "dlr / prr".
            val parts = text.trim().split(Regex("[\\s/]+"))
            require(parts.size == 2) { "ожидались два кода, например «DRL PRR»: $text" }
            // Codes are found by their first letter, so either order parses. If no part starts
            // with D or P, first throws NoSuchElementException.
            val d = parts.first { it.startsWith("D", ignoreCase = true) }
            val p = parts.first { it.startsWith("P", ignoreCase = true) }
            require(d.length == 3 && p.length == 3) { "код стороны — три буквы: $text" }
            fun arrow(c: Char) = when (c.uppercaseChar()) {
                'L' -> Arrow.LEFT
                'R' -> Arrow.RIGHT
                else -> error("ожидалась L или R, получено «$c» в «$text»")
            }
            return VariableFamily(arrow(d[1]), arrow(d[2]), arrow(p[1]), arrow(p[2]))
        }
    }
}
