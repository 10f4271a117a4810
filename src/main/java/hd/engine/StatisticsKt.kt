@file:JvmName("StatisticsKt")

package hd.engine

/** Группа контуров каждого гейта; индекс — номер гейта минус один. */
val GATE_GROUP: Array<CircuitGroup> = Array(64) { i ->
    val n = i + 1
    val groups = CHANNELS.filter { n == it.a || n == it.b }.map { it.circuit.group }.toSet()
    // Any gate with zero or several circuit groups fails this on first access.
    require(groups.size == 1) { "у ворот $n групп контуров больше одной: $groups" }
    groups.single()
}
