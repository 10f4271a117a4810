/*
 * Holds one chart position as gate, line, color, tone, optional base and longitude, and rejects
 * out-of-range parts when it is built.
 */
package hd.engine

/**
 * Позиция: ворота, линия, цвет, тон, база и эклиптическая долгота.
 */
data class Position(
    /** 1..64 */
    val gate: Int,
    /** 1..6 */
    val line: Int,
    /** 1..6 */
    val color: Int,
    /** 1..6 */
    val tone: Int,
    /** 1..5 или null */
    val base: Int?,
    /** эклиптическая долгота */
    val longitude: Double,
) {
    init {
        require(gate in 1..64) { "ворота вне диапазона: $gate" }
        require(line in 1..6) { "линия вне диапазона: $line" }
        require(color in 1..6) { "цвет вне диапазона: $color" }
        require(tone in 1..6) { "тон вне диапазона: $tone" }
        require(base == null || base in 1..5) { "база вне диапазона: $base" }
    }

    override fun toString(): String = "$gate.$line.$color.$tone${base?.let { ".$it" } ?: ""}"
}
