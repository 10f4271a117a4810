/*
 * A comparator over integers, meant for sorting work-weight values.
 */
package hd.app.chart

import hd.app.data.PentaProfile
import java.util.Comparator
import kotlin.comparisons.compareValues

// Orders values by their position in PentaProfile.WORK_WEIGHT.
internal class WorkPeopleWeightComparator : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int {
        // indexOf returns -1 for absent values, so they sort first. For a list [3, 1], 3 (index 0)
        // comes before 1 (index 1).
        return compareValues((PentaProfile.WORK_WEIGHT.indexOf(a)), (PentaProfile.WORK_WEIGHT.indexOf(b)))
    }
}
