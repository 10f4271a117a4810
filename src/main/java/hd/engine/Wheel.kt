package hd.engine

import kotlin.math.floor

/**
 * Колесо Дизайна — Зодиак, разбитый на 64 Ворот по 5.625° с шестью
 * Линиями в каждых.
 */
object Wheel {
    /** Ширина одних Ворот, 5.625°. */
    const val GATE_ARC: Double = 5.625
    /** Ширина одной Линии — 1/6 Ворот, 0.9375°. */
    const val LINE_ARC: Double = GATE_ARC / 6

    /** Сдвиг колеса, в градусах. */
    const val WHEEL_OFFSET_DEG: Double = 46.75

    /**
     * The reverse lookup is sized 65 so a gate number indexes it directly; slot 0 is never a valid
     * gate.
     */
    private val indexOfGate = IntArray(65).also { h -> WHEEL.forEachIndexed { i, g -> h[g] = i } }
    private const val ROTATION_DEG = 90.0

    /** Частей на одну Линию. */
    private const val PARTS_PER_LINE = 180
    /** Частей на один Цвет. */
    private const val PARTS_PER_COLOR = 30
    /** Частей на один Тон. */
    private const val PARTS_PER_TONE = 5
    /** Частей на одни Ворота. */
    private const val PARTS_PER_GATE = PARTS_PER_LINE * 6
    /** Все Ворота вокруг Колеса: 64 по [PARTS_PER_GATE]. */
    private const val TOTAL_PARTS = 64L * PARTS_PER_GATE
    /** 192 части на градус (180 частей на Линию в 0.9375°). */
    private const val PARTS_PER_DEGREE = PARTS_PER_LINE.toDouble() / LINE_ARC

    /** Позиция 0-63 ворот [gate] на колесе. */
    fun wheelIndex(gate: Int): Int {
        // This check comes first because gate 0 would otherwise read slot 0 and silently return an
        // arbitrary index.
        require(gate in 1..64) { "ворота вне диапазона: $gate" }
        return indexOfGate[gate]
    }

    /** Противоположные Ворота по диаметральной оси. */
    fun oppositeGate(gate: Int): Int = WHEEL[(wheelIndex(gate) + 32) % 64]

    /** Начало Ворот в долготе Зодиака 0-360, с учётом [WHEEL_OFFSET_DEG]. */
    fun gateStart(gate: Int): Double = normalize(wheelIndex(gate) * GATE_ARC - WHEEL_OFFSET_DEG - ROTATION_DEG)

    /** Абсолютное начало Линии в Зодиаке. [line] 1..6. */
    fun lineStart(gate: Int, line: Int): Double {
        require(line in 1..6) { "линия вне диапазона: $line" }
        return normalize(gateStart(gate) + (line - 1) * LINE_ARC)
    }

    /** Ворота, Линия, Цвет, Тон и, по запросу, База для долготы. */
    fun positionOf(longitudeDeg: Double, withBase: Boolean = false): Position {
        val deg = normalize(longitudeDeg)
        val rawParts = (deg + WHEEL_OFFSET_DEG + ROTATION_DEG) * PARTS_PER_DEGREE
        val totalParts = floor(rawParts).toLong().mod(TOTAL_PARTS)
        val gateIndex = (totalParts / PARTS_PER_GATE).toInt()
        val inWheel = (totalParts % PARTS_PER_GATE).toInt()
        val line = 1 + inWheel / PARTS_PER_LINE
        val inLine = inWheel % PARTS_PER_LINE
        val color = 1 + inLine / PARTS_PER_COLOR
        val tone = 1 + (inLine % PARTS_PER_COLOR) / PARTS_PER_TONE
        // Base runs 1..5, one value per part inside a tone.
        val base = if (withBase) 1 + inLine % PARTS_PER_TONE else null
        return Position(WHEEL[gateIndex], line, color, tone, base, deg)
    }

    /** База считается только для планет с [Planet.hasBase]. */
    fun positionOf(longitudeDeg: Double, planet: Planet): Position =
        positionOf(longitudeDeg, planet.hasBase)

    /** Нормализует долготу в [0, 360). */
    fun normalize(deg: Double): Double {
        // Kotlin % keeps the sign of the dividend, so -30 stays -30 here and becomes 330.
        val r = deg % 360.0
        return if (r < 0.0) r + 360.0 else r
    }
}
