package hd.engine

/** Для каждых ворот (по индексу gate - 1) — ворота на другом конце их каналов. */
val GATE_PARTNERS: Array<Set<Int>> = Array(64) { index ->
    val gate = index + 1
    // A gate on several channels collects every partner, and the HashSet drops repeats. A gate on
    // no channel gets an empty set.
    CHANNELS.mapNotNullTo(HashSet<Int>()) { channel ->
        when (gate) {
            channel.a -> channel.b
            channel.b -> channel.a
            else -> null
        }
    }
}

/** Достоинство и падение линии gate.line из таблицы. */
fun fixingOf(gate: Int, line: Int): LineFixing {
    require(gate in 1..64) { "ворота вне диапазона: $gate" }
    require(line in 1..6) { "линия вне диапазона: $line" }
    return LINE_FIXING[(gate - 1) * 6 + (line - 1)]
}
