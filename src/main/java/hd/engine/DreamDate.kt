package hd.engine

import kotlin.math.abs

object DreamDate {

    /** Дуга дизайна: 88° по Луне до рождения. */
    const val LUNAR_ARC_DEG = 88.0

    /**
     * Находит момент, когда долгота Луны была на [LUNAR_ARC_DEG] меньше её долготы
     * при рождении. Итерация с шагом по средней скорости Луны, не больше
     * [MAX_ITERATIONS] шагов.
     */
    fun solve(ephemeris: Ephemeris, birthJd: Double): Double {
        val target = Wheel.normalize(ephemeris.moonLongitude(birthJd) - LUNAR_ARC_DEG)
        // 88° при средней скорости Луны, в сутках
        var jd = birthJd - 6.678608933333333
        repeat(MAX_ITERATIONS) {
            // Signed shortest gap: longitude 359° against target 1° gives -2, not 358, so
            // wrap-around cannot derail the step.
            val error = signedDelta(ephemeris.moonLongitude(jd), target)
            if (abs(error) < TOLERANCE_DEG) return jd
            // Mean motion stands in for the derivative: an error of +1° moves jd back about 0.076
            // days.
            val next = jd - error / MEAN_MOTION
            // The step no longer changes jd, so further passes would only repeat it.
            if (next == jd) return jd
            jd = next
        }
        error("дата дизайна дримрейва не сошлась за ${MAX_ITERATIONS} шагов для JD $birthJd — похоже, эфемериды выдают неверную долготу Луны")
    }

    /** Разность долгот (from − to) нормализована так, что результат лежит в (-180, +180]. */
    private fun signedDelta(from: Double, to: Double): Double {
        val d = Wheel.normalize(from - to)
        return if (d > 180.0) d - 360.0 else d
    }

    private const val MAX_ITERATIONS = 50
    private const val TOLERANCE_DEG = 1e-7
    /** Средняя скорость Луны, градусов в сутки. */
    private const val MEAN_MOTION = 13.176396593725796
}
