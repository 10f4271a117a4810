package hd.app.data

import hd.engine.CHANNELS
import hd.engine.Center
import hd.engine.Chart
import hd.engine.DefinitionKind
import hd.engine.GATE_CENTER
import hd.engine.HdType
import hd.engine.Splits

/**
 * False Self, derived purely from the Chart.
 *
 * Three layers:
 *  - BRIDGES: the missing connection(s) joining the split parts of the definition
 *  - OPEN CENTERS: each undefined center with its not-self gates + receptors
 *  - FEARS: one per fear center
 *
 * One unified "not-self gate" form is used for all not-self reading:
 * gate · harmonics · whether any harmonic is active.
 *
 * Fear rules:
 *  - fear center OPEN → every defined gate inside it is SLEEPING;
 *    the state counts its defined gates (none / one / many)
 *  - fear center DEFINED, per defined gate:
 *      * no harmonic active → HANGING
 *      * a harmonic is active → CHANNEL
 */

/** Order in which open centers are listed. */
internal val NOT_SELF_RANK: Map<Center, Int> = mapOf(
    Center.HEART to 1,
    Center.SOLAR_PLEXUS to 2,
    Center.G to 3,
    Center.SPLEEN to 4,
    Center.AJNA to 5,
    Center.HEAD to 6,
    Center.ROOT to 7,
    Center.SACRAL to 8,
    Center.THROAT to 9,
)

internal val AFFINITY: Map<Center, Affinity> = mapOf(
    Center.HEART to Affinity.BEING,
    Center.G to Affinity.BEING,
    Center.HEAD to Affinity.BEING,
    Center.SACRAL to Affinity.BEING,
    Center.SOLAR_PLEXUS to Affinity.SEEING,
    Center.SPLEEN to Affinity.SEEING,
    Center.AJNA to Affinity.SEEING,
    Center.ROOT to Affinity.BOTH,
    Center.THROAT to Affinity.BOTH,
)

class FalseSelf private constructor(
    val type: HdType,
    val definition: DefinitionKind,
    /**
     * The missing connection as ALTERNATIVE WAYs (each a list of gates).
     * With more than one way, one of them is needed.
     */
    val bridgeWays: List<List<Int>>,
    val open: List<OpenCenter>,
    val fears: List<AwarenessFear>,   // one per fear center
    val sense: List<SenseLine>,
) {
    /** All bridge gates flattened, distinct, ascending. */
    val bridges: List<Int> get() = bridgeWays.flatten().distinct().sorted()

    /** Open center of each awareness kind, if any. */
    val being: OpenCenter? get() = open.firstOrNull { it.affinity == Affinity.BEING }
    // firstOrNull follows the rank order of open, so this is the top-ranked center of that kind.
    // ROOT and THROAT have affinity BOTH and are never picked as being or seeing.
    val seeing: OpenCenter? get() = open.firstOrNull { it.affinity == Affinity.SEEING }

    /**
     * Typology verdict: with both kinds open the lower-ranked one wins;
     * with open centers but neither kind → BETA; no open centers → NONE.
     */
    val kind: MindKind get() {
        val b = being
        val s = seeing
        return when {
            b != null && s != null ->
                if (b.rank < s.rank) MindKind.WHO else MindKind.WHERE
            b != null -> MindKind.ONLY_WHO
            s != null -> MindKind.ONLY_WHERE
            // Reached when every open center has affinity BOTH, for example only ROOT and THROAT
            // open.
            open.isNotEmpty() -> MindKind.BETA
            else -> MindKind.NONE
        }
    }

    companion object {

        fun of(chart: Chart): FalseSelf {
            val active = chart.definition.activeGates

            // getValue throws for a center missing from NOT_SELF_RANK, so every Center needs an
            // entry there.
            val open = chart.definition.undefinedCenters
                .sortedBy { NOT_SELF_RANK.getValue(it) }
                .map { c ->
                    val gates = (1..64).filter { GATE_CENTER[it - 1] == c }
                    OpenCenter(
                        center = c,
                        notSelf = gates.filter { it !in active }.map { g ->
                            val h = harmonics(g)
                            // The flag is set when at least one partner gate is active, meaning a
                            // channel through this gate lacks only this gate.
                            NotSelfGate(g, h, h.any { it in active })
                        },
                        receptors = gates.filter { it in active }.map { g ->
                            Receptor(g, harmonics(g).filter { it !in active })
                        },
                    )
                }

            // Missing connections, taken from the Splits module.
            val kind = Splits.kindOf(chart.definition)
            // Bridges exist only for split definitions. Any other definition kind gets an empty
            // list.
            val bridgeWays = when (kind) {
                DefinitionKind.SPLIT,
                DefinitionKind.TRIPLE,
                DefinitionKind.QUADRUPLE ->
                    Splits.independentGaps(chart.definition)
                        .flatMap { gap ->
                            // cheapest ways per gap; a wide gap keeps only
                            // single-channel bridges
                            val ways = if (gap.kind == hd.engine.GapKind.WIDE)
                                gap.bridges.filter { it.channels.size == 1 }
                            else gap.bridges
                            // A gap with no candidate ways, such as a wide gap with no
                            // single-channel bridge, contributes nothing instead of failing.
                            val c = ways.minOfOrNull { it.cost } ?: return@flatMap emptyList()
                            // Only the cheapest ways of each gap are kept. Sorting each gate list
                            // lets identical ways found through different gaps collapse under
                            // distinct().
                            ways.filter { it.cost == c }
                                .map { it.missingGates.sorted() }
                        }.distinct()
                else -> emptyList()
            }

            return FalseSelf(
                chart.type, kind, bridgeWays, open,
                fears(chart.definition.undefinedCenters.toSet(), active), sense(chart),
            )
        }

        /** Activations in fear centers, aggregated by gate+line (sides merged). */
        private fun sense(chart: Chart): List<SenseLine> =
            chart.definition.activations
                .filter { GATE_CENTER[it.gate - 1] in AWARE }
                .groupBy { it.gate to it.line }
                .map { (k, v) -> SenseLine(k.first, k.second, v.map { it.side }.toSet()) }
                .sortedWith(compareBy({ it.move.ordinal }, { it.gate }, { it.line }))

        /** Centers of all fear centers. */
        private val AWARE = FearCenter.entries.map { it.center }.toSet()

        private fun fears(undefined: Set<Center>, active: Set<Int>): List<AwarenessFear> {
            return FearCenter.entries.map { fc ->
                val gates = (1..64).filter { GATE_CENTER[it - 1] == fc.center }
                val centerOpen = fc.center in undefined
                val defined = gates.filter { it in active }.map { g ->
                    FearGate(
                        g,
                        when {
                            // Угроза не краснеет, пока центр страха открыт
                            centerOpen -> FearPos.SLEEPING
                            // The open check must come before the harmonic check. While the fear
                            // center is open, every defined gate stays SLEEPING, even when a
                            // channel partner is active.
                            harmonics(g).any { it in active } -> FearPos.CHANNEL
                            else -> FearPos.HANGING
                        },
                    )
                }
                // Inactive gates of the fear center use the same not-self form as open centers,
                // whether or not the center is defined.
                val notSelf = gates.filter { it !in active }.map { g ->
                    val h = harmonics(g)
                    NotSelfGate(g, h, h.any { it in active })
                }
                // A defined center reports DEFINED whatever the number of its defined gates. The
                // count matters only when the center is open.
                val state = when {
                    !centerOpen -> FearState.DEFINED
                    defined.isEmpty() -> FearState.OPEN_NONE
                    defined.size == 1 -> FearState.OPEN_ONE
                    else -> FearState.OPEN_MANY
                }
                AwarenessFear(fc, state, defined, notSelf)
            }
        }

        /** All channel allies of a gate, ascending. */
        fun harmonics(g: Int): List<Int> = CHANNELS.mapNotNull { c ->
            when {
                // A gate can sit in several channels, so it can have several harmonics.
                c.a == g -> c.b
                c.b == g -> c.a
                else -> null
            }
        }.sorted()
    }
}

/** Lookup key of a center. */
fun centerKey(c: Center): String = when (c) {
    Center.HEAD -> "head"
    Center.AJNA -> "ajna"
    Center.THROAT -> "throat"
    Center.G -> "g"
    Center.HEART -> "heart"
    Center.SPLEEN -> "spleen"
    Center.SOLAR_PLEXUS -> "solar"
    Center.SACRAL -> "sacral"
    Center.ROOT -> "root"
}

/** Fear name by gate. */
val FEAR_NAME: Map<Int, String> = mapOf(
    18 to "авторитета", 48 to "неадекватности",
    57 to "неизвестности",
    28 to "смерти",
    44 to "прошлого",
    32 to "неудачи", 50 to "ответственности",
    17 to "возражений", 43 to "отвержения",
    11 to "темноты", 4 to "хаоса",
    47 to "бессмыслицы",
    24 to "невежества",
    30 to "судьбы",
    55 to "пустоты",
    49 to "непредсказуемости",
    37 to "за уклад", 22 to "тишины",
    36 to "несостоятельности",
    6 to "близости",
)
