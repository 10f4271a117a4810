package hd.engine

/** Ворота дримрейва по трём зонам. */
val DREAM_AREA_GATES: Map<DreamArea, List<Int>> = mapOf(
    DreamArea.LIGHT_FIELD   to listOf(62, 20, 57, 8, 1),
    DreamArea.EARTH_PLANE   to listOf(12, 27, 50, 5, 15),
    DreamArea.DEMON_REALM   to listOf(19, 53, 42, 38, 28),
)

/** Все ворота дримрейва из трёх зон. */
val DREAM_GATES: Set<Int> =
    DREAM_AREA_GATES.values.flatten().toSet()

/** Центры, в которых лежат ворота дримрейва. */
val DREAM_CENTERS: Set<Center> =
    DREAM_GATES.mapTo(mutableSetOf()) { GATE_CENTER[it - 1] }

/**
 * Каналы, оба конца которых — ворота дримрейва. Отфильтрованы из [CHANNELS];
 * их должно быть ровно шесть.
 */
val DREAM_CHANNELS: List<ChannelDef> =
    CHANNELS
        .filter { it.a in DREAM_GATES && it.b in DREAM_GATES }
        .also { require(it.size == 6) { "каналов дримрейва должно быть шесть, а не ${it.size}" } }

/** Ворота дримрейва, не входящие ни в один из [DREAM_CHANNELS]; их ровно три. */
val DREAM_HANGING_GATES: Set<Int> =
    DREAM_GATES
        .filterTo(mutableSetOf()) { gate -> DREAM_CHANNELS.none { gate == it.a || gate == it.b } }
        .also { require(it.size == 3) { "вечно висящих ворот должно быть трое, а не ${it.size}" } }

/** Моторы среди центров дримрейва. */
val DREAM_MOTORS: Set<Center> = Definition.MOTORS intersect DREAM_CENTERS

/** Зона дримрейва, к которой относятся ворота, или null, если ни к какой. */
fun dreamAreaOf(gate: Int): DreamArea? {
    // A gate outside 1..64 throws, because null is reserved for a valid gate that lies outside all
    // three zones.
    require(gate in 1..64) { "ворота вне диапазона: $gate" }
    // No gate is listed in two zones, so the first match is the only one and entry order does not
    // matter.
    return DREAM_AREA_GATES.entries.firstOrNull { gate in it.value }?.key
}
