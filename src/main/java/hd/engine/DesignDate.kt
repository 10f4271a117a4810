package hd.engine

/**
 * Дата дизайна — момент, когда Солнце стояло на 88° раньше своей долготы при рождении. Ищется
 * методом Ньютона по долготе Солнца.
 */
object DesignDate {
    /** Дуга Солнца между датой дизайна и рождением, градусы. */
    const val SOLAR_ARC_DEG = 88.0

    /** Точность сходимости по долготе, градусы. */
    private const val TOLERANCE_DEG = 1e-9

    /** Жёсткая защита от зацикливания. */
    private const val MAX_ITERATIONS = 50

    /**
     * Средняя угловая скорость Солнца, градусов в день (≈ 360/365.2425). Шаг Ньютона делит на неё
     * остаток долготы.
     */
    private const val MEAN_MOTION = 0.9856473320990837

    /**
     * Ищет юлианскую дату дизайна для юлианской даты рождения [birthJd]. Значение не округляется
     * до дня.
     */
    fun solve(ephemeris: Ephemeris, birthJd: Double): Double {
        val target = Wheel.normalize(ephemeris.sunLongitude(birthJd) - SOLAR_ARC_DEG)
        // Стартовое приближение: примерно 89.28 дня до рождения.
        var jd = birthJd - 89.28142666666668
        // The start offset equals 88 / MEAN_MOTION. For example, 88 / 0.98565 ≈ 89.28 days, so the
        // first residual is already small.
        repeat(MAX_ITERATIONS) {
            val delta = signedDelta(ephemeris.sunLongitude(jd), target)
            if (kotlin.math.abs(delta) < TOLERANCE_DEG) return jd
            // A residual of +1° moves the date back about 1.0146 days.
            jd -= delta / MEAN_MOTION
        }
        error("дата дизайна не сошлась за $MAX_ITERATIONS шагов для JD $birthJd — " +
                "похоже, эфемериды выдают неверную долготу Солнца")
    }

    /** Разница двух углов со знаком, в диапазоне (-180, 180]. */
    private fun signedDelta(from: Double, to: Double): Double {
        val d = Wheel.normalize(from - to)
        // Values above 180 wrap to negative so the step takes the short way round. For example,
        // from 359 to 1 gives 358, which becomes -2.
        return if (d > 180.0) d - 360.0 else d
    }
}
