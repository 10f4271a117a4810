package hd.engine

/**
 * Минимальный порт java.util.Random: при том же seed даёт тот же ряд nextDouble().
 */
class JavaRandom(seed: Long) {
    /**
     * Scrambles the seed the same way java.util.Random does, so both produce the same sequence.
     */
    private var seed = (seed xor MULTIPLIER) and MASK

    private fun next(bits: Int): Int {
        seed = (seed * MULTIPLIER + ADDEND) and MASK
        return (seed ushr (48 - bits)).toInt()
    }

    /**
     * 26 high bits and 27 low bits make a 53-bit integer, which is scaled into [0, 1).
     */
    fun nextDouble(): Double = ((next(26).toLong() shl 27) + next(27)) * DOUBLE_UNIT

    private companion object {
        const val MULTIPLIER = 0x5DEECE66DL
        const val ADDEND = 0xBL
        const val MASK = (1L shl 48) - 1
        const val DOUBLE_UNIT = 1.0 / (1L shl 53)
    }
}
