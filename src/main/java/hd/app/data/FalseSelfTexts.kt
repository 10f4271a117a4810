package hd.app.data

import hd.engine.Center
import hd.engine.DefinitionKind
import hd.engine.HdType

/**
 * Сборка ключей для экрана «Ложное «Я»». Объект только складывает ключи разделов.
 */
object FalseSelfTexts {

    /** Рамка метода — один кейс, общий для всех. */
    val how = TextKey("falseself.how", "part=full")

    /** Разделы страха, которые показываем. */
    val FEARS_READY = setOf(FearCenter.SPLEEN, FearCenter.SOLAR, FearCenter.AJNA)

    /** Раздел страха центра — по центру и его состоянию. */
    fun fears(f: AwarenessFear) =
        TextKey("falseself.fears", "center=${f.kind.key} state=${f.state.key}")

    /** Строка про врата страха и их положение. */
    fun fear(g: FearGate) =
        TextKey("falseself.fear", "gate=${g.gate} pos=${g.pos.key}")

    /** Фраза про тип. */
    fun type(t: HdType) = TextKey("falseself.type", "type=${typeKey(t)}")

    /** Фраза про вид определения. */
    fun definition(k: DefinitionKind) =
        TextKey("falseself.definition", "kind=${k.name.lowercase()}")

    /** Ложное «я» — фраза по паре центров. */
    fun self(f: FalseSelf) = TextKey("falseself.self", "pair=${selfPair(f)}")

    /**
     * Open sides read "none", e.g. a null seeing gives "<being>-none". BETA lists only the throat
     * and root among open centers, throat first.
     */
    private fun selfPair(f: FalseSelf): String = when (f.kind) {
        MindKind.WHO, MindKind.WHERE, MindKind.ONLY_WHO, MindKind.ONLY_WHERE -> {
            val being = f.being?.let { centerKey(it.center) } ?: "none"
            val seeing = f.seeing?.let { centerKey(it.center) } ?: "none"
            "$being-$seeing"
        }
        MindKind.BETA -> listOfNotNull(
            if (f.open.any { it.center == Center.THROAT }) "throat" else null,
            if (f.open.any { it.center == Center.ROOT }) "root" else null,
        ).joinToString("-")
        MindKind.NONE -> "none"
    }

    /** Врата не-себя или рецептор — фраза про вид врат. */
    fun gate(g: Int, kind: GateKind) =
        TextKey("falseself.gate", "gate=$g kind=${kind.key}")

    /** Путь чувства — фраза про ход. */
    fun move(m: SenseMove) = TextKey("falseself.sense", "move=${m.key}")

    /** Врата чувства — конкретные врата. */
    fun sense(s: SenseLine) = TextKey("falseself.sense", "gate=${s.gate} line=${s.line}")

    /**
     * The order of blocks sets the order of paragraphs: the frame first, then fears with their
     * gates, sense lines, type, definition, self, and gates of open centers.
     */
    fun all(f: FalseSelf): List<TextKey> {
        val keys = mutableListOf<TextKey>()
        keys += how
        // Фразы по вратам идут сразу за фразой своего центра.
        f.fears.filter { it.kind in FEARS_READY }.forEach { af ->
            keys += fears(af)
            af.own.forEach { keys += fear(it) }
        }
        // Move and gate keys share the "falseself.sense" section. A repeated move recurs per line
        // until distinct() keeps its first copy.
        f.sense.forEach { line ->
            keys += move(line.move)
            keys += sense(line)
        }
        keys += type(f.type)
        keys += definition(f.definition)
        keys += self(f)
        f.open.forEach { c ->
            c.notSelf.forEach { a -> keys += gate(a.gate, if (a.personal) GateKind.PERSONAL else GateKind.TRANSPERSONAL) }
            c.receptors.forEach { a -> keys += gate(a.gate, GateKind.RECEPTOR) }
        }
        // Equal keys collapse, keeping their first position. A gate listed under two kinds stays
        // twice, since the kind differs.
        return keys.distinct()
    }

    /**
     * The when is exhaustive, so a new HdType value must get a key here before this compiles.
     */
    private fun typeKey(t: HdType) = when (t) {
        HdType.MANIFESTOR -> "manifestor"
        HdType.GENERATOR -> "generator"
        HdType.MANIFESTING_GENERATOR -> "mg"
        HdType.PROJECTOR -> "projector"
        HdType.REFLECTOR -> "reflector"
    }
}
