package hd.app.data

/** One memory way as it lives in this chart: which gates are defined (1 = gate half, 2 = channel). */
class MemoryReading(val way: MemoryWay, val gates: List<Int>) {
    /**
     * Memory.ways builds gates with one or two entries; two means both channel gates are active.
     */
    val full: Boolean get() = gates.size == 2
}
