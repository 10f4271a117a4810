/*
 * Turns the fractal relation between two charts into text keys. level classifies the pair from
 * both directions of body and mind kinship plus their common ground. all computes those four
 * kinships, adds the level summary, the per-direction keys and the mutual keys, then the
 * common-ground keys and the fixed check and how keys, without duplicates.
 */
package hd.app.data

import hd.engine.Chart

/** Fractal readings between two charts as text keys. */
object FractalTexts {
    val how = TextKey("people.fractal", "part=how")
    val check = TextKey("people.fractal", "part=check")
    val bodyMutual = TextKey("people.kin", "part=mutual")
    val mindMutual = TextKey("people.hear", "part=mutual")

    fun body(k: BodyKin, mine: Boolean) = TextKey(
        "people.kin", "dir=${if (mine) "mine" else "theirs"} match=${k.match.key}")
    fun mind(k: MindKin, mine: Boolean) = TextKey(
        "people.hear", "dir=${if (mine) "mine" else "theirs"} match=${k.match.key}")
    fun gate(gate: Int, mine: Boolean) = TextKey(
        "people.kin", if (mine) "gate=$gate" else "dir=theirs gate=$gate")

    fun sum(level: FractalLevel) = TextKey("people.fractal", "level=${level.key}")

    fun level(
        bodyOut: BodyKin?, bodyIn: BodyKin?, mindOut: MindKin?, mindIn: MindKin?, ground: CommonGround,
    ): FractalLevel {
        // A side counts as repeating when either direction matches SAME; a null kinship counts as
        // no match.
        val body = bodyOut?.match == KinMatch.SAME || bodyIn?.match == KinMatch.SAME
        val mind = mindOut?.match == KinMatch.SAME || mindIn?.match == KinMatch.SAME
        // The first true branch wins. For example, body and mind without the same variable give
        // BOTH, and body alone gives BODY.
        return when {
            body && mind && ground.sameVariable -> FractalLevel.FULL
            body && mind -> FractalLevel.BOTH
            body -> FractalLevel.BODY
            mind -> FractalLevel.MIND
            else -> FractalLevel.NONE
        }
    }

    fun all(mine: Chart, other: Chart): List<TextKey> = buildList {
        val bodyMine = BodyKin.of(mine, other)
        val bodyTheirs = BodyKin.of(other, mine)
        val mindMine = MindKin.of(mine, other)
        val mindTheirs = MindKin.of(other, mine)
        val ground = CommonGround.of(mine, other)
        add(sum(level(bodyMine, bodyTheirs, mindMine, mindTheirs, ground)))
        // Body keys appear only when kinship exists in both directions; if either is null, the
        // whole block is skipped.
        if (bodyMine != null && bodyTheirs != null) {
            add(body(bodyMine, true)); add(body(bodyTheirs, false))
            // The mutual key needs SAME in both directions, while level needs only one.
            if (bodyMine.match == KinMatch.SAME && bodyTheirs.match == KinMatch.SAME) add(bodyMutual)
            // My gate prints as "gate=N", and theirs as "dir=theirs gate=N".
            add(gate(bodyMine.gate, true)); add(gate(bodyTheirs.gate, false))
        }
        if (mindMine != null && mindTheirs != null) {
            add(mind(mindMine, true)); add(mind(mindTheirs, false))
            if (mindMine.match == KinMatch.SAME && mindTheirs.match == KinMatch.SAME) add(mindMutual)
        }
        // Common-ground keys follow the kinship keys, before check and how.
        addAll(PeopleTexts.ground(ground))
        add(check)
        add(how)
    }.distinct()
}
