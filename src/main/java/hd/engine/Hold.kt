package hd.engine

/** Удержание ворот планетой, с координатой времени. */
data class Hold(
    val gate: Int,
    val planet: Planet,
    val source: HoldSource,
    val startJd: Double,
    /** Юлианский день конца удержания или null. */
    val endJd: Double?,
)
