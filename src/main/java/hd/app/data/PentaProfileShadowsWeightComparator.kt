package hd.app.data

/**
 * Ворота в порядке их позиции в [PentaProfile.WORK_WEIGHT].
 */
class PentaProfileShadowsWeightComparator : Comparator<Int> {
    /**
     * Gates missing from WORK_WEIGHT get -1 and sort before listed gates.
     */
    override fun compare(a: Int, b: Int): Int =
        compareValues(PentaProfile.WORK_WEIGHT.indexOf(a), PentaProfile.WORK_WEIGHT.indexOf(b))
}
