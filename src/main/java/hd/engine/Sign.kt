/*
 * Maps an ecliptic longitude in degrees to one of twelve 30-degree signs, counting from Aries,
 * after passing the value through Wheel.normalize.
 */
package hd.engine

import kotlin.math.floor

/**
 * Знак зодиака. Порядок — от Овна.
 */
enum class Sign(val title: String, val symbol: String) {
    ARIES("Овен", "♈"), TAURUS("Телец", "♉"), GEMINI("Близнецы", "♊"),
    CANCER("Рак", "♋"), LEO("Лев", "♌"), VIRGO("Дева", "♍"),
    LIBRA("Весы", "♎"), SCORPIO("Скорпион", "♏"), SAGITTARIUS("Стрелец", "♐"),
    CAPRICORN("Козерог", "♑"), AQUARIUS("Водолей", "♒"), PISCES("Рыбы", "♓");

    companion object {
        const val ARC = 30.0

        /** Нормализация — здесь, а не в вызывающем. */
        fun of(longitudeDeg: Double): Sign {
            // Example: 95 degrees, if normalize leaves it unchanged, gives floor(95 / 30) = 3,
            // which is CANCER.
            val arc = floor(Wheel.normalize(longitudeDeg) / ARC).toInt()
            // The modulo wraps an index of 12 or more back onto the twelve entries.
            return entries[arc % entries.size]
        }
    }
}
