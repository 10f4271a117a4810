package hd.app.chart

/**
 * Summary of a pair: the compared levels, the spark count with its note, and the
 * support and hot points.
 */
class PairSummaryData(
    val levels: List<SummaryLevel>,
    val spark: Int,
    val sparkNote: String?,
    val supports: List<SummaryPoint>,
    val hots: List<SummaryPoint>,
) {
    val sameCount: Int get() = levels.count { it.same }
    /**
     * Five or more matching levels read as "same", and three or four as "even".
     */
    val same: String get() = when {
        sameCount >= 5 -> "same"
        sameCount >= 3 -> "even"
        else -> "different"
    }

    /**
     * Zero sparks map to "none", one to four to "few", and five or more to "many".
     */
    val sparkId: String get() = when {
        spark == 0 -> "none"
        spark >= 5 -> "many"
        else -> "few"
    }
}
