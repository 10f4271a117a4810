/*
 * Orders a profile's harmonies for sorting by where each harmony's resolved value sits in
 * HARMONY_ORDER.
 */
package hd.app.chart

import hd.app.data.PentaProfile

// Гармонии сравниваются по месту в HARMONY_ORDER; односимвольное значение считается отсутствием (lack).
class HarmonyOrderComparator(
    private val profile: PentaProfile
) : Comparator<PentaProfile.Harmony> {
    override fun compare(left: PentaProfile.Harmony, right: PentaProfile.Harmony): Int {
        // indexOf gives -1 for a value missing from HARMONY_ORDER, so such a harmony sorts ahead
        // of every listed one.
        val li = HARMONY_ORDER.indexOf(profile.harmony(left).let { if (it.length == 1) "lack" else it })
        val ri = HARMONY_ORDER.indexOf(profile.harmony(right).let { if (it.length == 1) "lack" else it })
        return compareValues(li, ri)
    }
}
