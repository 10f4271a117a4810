package hd.engine

/** Гейты четырёх активаций Солнца и Земли в обеих ипостасях. */
data class Cross(
    val angle: CrossAngle,
    val personalitySun: Int,
    val personalityEarth: Int,
    val designSun: Int,
    val designEarth: Int,
) {
    /**
     * A new list on every access, with the personality pair first, then design.
     */
    val gates: List<Int> get() = listOf(personalitySun, personalityEarth, designSun, designEarth)
}
