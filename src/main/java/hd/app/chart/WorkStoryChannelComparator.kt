/*
 * A comparator over channel strings, used to sort keys into a fixed order.
 */
package hd.app.chart

import hd.app.data.CareerProfile
import java.util.Comparator
import kotlin.comparisons.compareValues

// Orders channels by their position in CareerProfile.WA_CHANNELS.
internal class WorkStoryChannelComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        // Unknown channels get -1 from indexOf and sort first. Each call scans the list, and a
        // duplicate entry counts at its first index.
        return compareValues((CareerProfile.WA_CHANNELS.indexOf(a)), (CareerProfile.WA_CHANNELS.indexOf(b)))
    }
}
