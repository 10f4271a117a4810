package hd.app.data

import hd.engine.Center

/**
 * Открытый центр: ворота не-себя и рецепторы.
 */
class OpenCenter(
    val center: Center,
    val notSelf: List<NotSelfGate>,
    val receptors: List<Receptor>,
) {
    /** Место центра в ранжировании не-себя [NOT_SELF_RANK]. */
    val rank: Int get() = NOT_SELF_RANK.getValue(center)

    /** Сродство центра, см. [Affinity]. */
    val affinity: Affinity get() = AFFINITY.getValue(center)
}
