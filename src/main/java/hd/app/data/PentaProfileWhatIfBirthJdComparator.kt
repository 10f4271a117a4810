/*
 * Orders charts by ascending birthJd. A missing birthJd counts as 0.0.
 */
package hd.app.data

import hd.engine.Chart

class PentaProfileWhatIfBirthJdComparator : Comparator<Chart> {
    override fun compare(a: Chart, b: Chart): Int =
        compareValues(a.birthJd ?: 0.0, b.birthJd ?: 0.0)
}
