package hd.engine

/**
 * Сколько раз что-то встретилось и какова его доля.
 */
class Shares<T> {
    var total = 0L
        private set

    private val counts = LinkedHashMap<T, Long>()

    fun add(value: T) {
        // add() bumps total, while count() leaves it alone so that rebase() can supply an external
        // base.
        count(value); total++
    }

    /** Только подсчёт — суммарное число подаётся извне. */
    fun count(value: T) {
        counts[value] = (counts[value] ?: 0L) + 1
    }

    /** База суммарного числа, если в неё входит не только подсчитанное. */
    fun rebase(newTotal: Long) {
        // Only total changes, so if newTotal is below the counted numbers, shareOf can exceed 1.
        total = newTotal
    }

    fun mergeFrom(other: Shares<T>) {
        other.counts.forEach { (key, n) ->
            counts[key] = (counts[key] ?: 0L) + n
        }
        // Totals are summed as they are, including any that were rebased.
        total += other.total
    }

    fun countOf(value: T) = counts[value] ?: 0L

    /**
     * A zero total gives 0.0 instead of NaN.
     */
    fun shareOf(value: T) =
        if (total == 0L) 0.0 else countOf(value).toDouble() / total

    /** По убыванию числа. */
    val entries: List<Pair<T, Long>>
        get() = counts.entries.sortedByDescending { it.value }.map { it.key to it.value }

    /** Чего из [all] не встретилось вовсе. */
    fun missingFrom(all: Iterable<T>): List<T> =
        all.filterNot { it in counts }

    val isEmpty get() = counts.isEmpty()
}
