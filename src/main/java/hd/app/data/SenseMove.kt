/*
 * Sorts gates into four mind movements with key and title; of finds a gate's movement.
 */
package hd.app.data

/** Движение ума по воротам. */
enum class SenseMove(val key: String, val title: String, val gates: Set<Int>) {
    DEAF("deaf", "Чего ум не слышит", setOf(32, 44, 50, 6, 49, 37)),
    REINTERPRET("reinterpret", "Что ум перетолковывает", setOf(18, 48, 17, 4)),
    DISMISS("dismiss", "От чего ум отмахивается", setOf(28, 57, 43, 24, 55, 22)),
    WAVE("wave", "Что ум выхватывает из волны", setOf(30, 36, 11, 47));

    companion object {
        /**
         * Throws NoSuchElementException for gates outside every set, such as 1.
         */
        fun of(gate: Int): SenseMove = entries.first { gate in it.gates }
    }
}
