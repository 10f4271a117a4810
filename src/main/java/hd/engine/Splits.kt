package hd.engine

object Splits {
    fun kindOf(definition: Definition) = DefinitionKind.of(definition.areas.size)

    fun gaps(definition: Definition): List<Gap> {
        val parts = definition.areas
        // With fewer than two parts there is nothing to bridge.
        if (parts.size < 2) return emptyList()
        return buildList {
            for (i in parts.indices) for (j in i + 1 until parts.size)
                add(gapBetween(definition, parts[i], parts[j]))
        }.sortedWith(compareBy({ it.cost }, { it.areaA.size }))
    }

    /**
     * Минимальный набор разрывов, связывающий все части: остовное дерево по стоимости.
     */
    fun independentGaps(definition: Definition): List<Gap> {
        val parts = definition.areas
        if (parts.size < 2) return emptyList()
        // This is union-find: each part starts as its own root.
        val dsu = IntArray(parts.size) { it }
        tailrec fun root(x: Int): Int = if (dsu[x] == x) x else root(dsu[x])
        return gaps(definition).filter { gap ->
            val a = root(parts.indexOf(gap.areaA))
            val b = root(parts.indexOf(gap.areaB))
            // Parts that share a root are already joined by a cheaper gap, so taking this one
            // would form a cycle.
            if (a == b) false else { dsu[a] = b; true }
        }
    }

    private fun gapBetween(definition: Definition, a: Set<Center>, b: Set<Center>): Gap {
        val bridges = cheapestBridges(definition, a, b)
        return Gap(a, b, classify(bridges), bridges)
    }

    /** Вид разрыва — по первой перемычке из одного канала. */
    private fun classify(bridges: List<Bridge>): GapKind {
        // With no single-channel bridge the gap is OTHER. Otherwise cost 1 is NARROW and anything
        // else is WIDE.
        val single = bridges.firstOrNull { it.channels.size == 1 } ?: return GapKind.OTHER
        return if (single.cost == 1) GapKind.NARROW else GapKind.WIDE
    }

    /** Предел стоимости при поиске перемычек. */
    private const val MAX_COST = 4

    /**
     * Самые дешёвые перемычки между двумя частями: перебор путей по каналам
     * с отсечением по числу недостающих гейтов; собираются все перемычки
     * минимальной стоимости.
     */
    private fun cheapestBridges(definition: Definition, a: Set<Center>, b: Set<Center>): List<Bridge> {
        val found = mutableListOf<Bridge>()
        // Starting one above MAX_COST bounds the search before any bridge is found.
        var best = MAX_COST + 1

        /** Гейты канала, которых ещё нет в определении. */
        fun missingOf(def: ChannelDef): Set<Int> =
            setOf(def.a, def.b).filterNot { it in definition.activeGates }.toSet()

        fun walk(center: Center, path: List<ChannelDef>, buying: Set<Int>, seen: Set<Center>) {
            // Гейты накапливаются — стоимость не убывает. Отрезаем заведомо
            // дорогие пути сразу, а не на финише.
            if (buying.size > best) return
            // A non-empty path is required, so a start center never counts as a bridge on its own.
            if (center in b && path.isNotEmpty()) {
                val bridge = Bridge(path, buying)
                when {
                    bridge.cost < best -> { best = bridge.cost; found.clear(); found += bridge }
                    bridge.cost == best && bridge.cost <= MAX_COST -> found += bridge
                    // Иначе путь дороже найденного — отбрасываем
                }
                return
            }
            // Extending a path already at best can only keep or raise its cost.
            if (buying.size >= best) return
            for (def in CHANNELS) {
                val ca = GATE_CENTER[def.a - 1]
                val cb = GATE_CENTER[def.b - 1]
                val other = when (center) { ca -> cb; cb -> ca; else -> continue }
                // seen starts as all of part A, so the walk never re-enters A or revisits a
                // center. This keeps the recursion finite.
                if (other in seen) continue
                // Внутри части A не ходим.
                if (other in a && center in a) continue
                walk(other, path + def, buying + missingOf(def), seen + other)
            }
        }

        for (center in a) walk(center, emptyList(), emptySet(), a)

        // Bridges with the same channel set, reached from different starts, are kept once.
        return found.distinctBy { it.channels.map(ChannelDef::key).sorted() }
            .sortedWith(compareBy({ it.cost }, { it.channels.size }, { it.channels.first().key }))
    }
}
