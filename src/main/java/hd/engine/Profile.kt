package hd.engine

/**
 * Профиль — два числа линий: сознательной личности и бессознательного дизайна.
 */
data class Profile(
    /** 1..6 */
    val personality: Int,
    /** 1..6 */
    val design: Int,
) {
    init {
        require(personality in 1..6) { "линия личности вне диапазона: $personality" }
        require(design in 1..6) { "линия дизайна вне диапазона: $design" }
    }

    override fun toString(): String = "$personality/$design"

    /** Угол креста, на который указывает профиль; null — профиля нет в таблицах. */
    val angle: CrossAngle?
        get() = ALL[this]

    companion object {
        /** Все 12 профилей с углом креста, сгруппированы по углу. */
        val ALL: Map<Profile, CrossAngle> = buildMap {
            // Only these twelve pairs have an angle; any other valid pair, such as 1/2, gets a
            // null angle.
            listOf("1/3", "1/4", "2/4", "2/5", "3/5", "3/6", "4/6")
                .forEach { put(parse(it), CrossAngle.RIGHT) }
            // 4/1 is the only juxtaposition profile.
            put(parse("4/1"), CrossAngle.JUXTAPOSITION)
            listOf("5/1", "5/2", "6/2", "6/3")
                .forEach { put(parse(it), CrossAngle.LEFT) }
        }

        /**
         * Input without a slash fails destructuring; a non-numeric part throws
         * NumberFormatException.
         */
        private fun parse(s: String): Profile {
            val (p, d) = s.split("/")
            return Profile(p.toInt(), d.toInt())
        }
    }
}
