/*
 * Enumerates the four states a gate can take, with no behaviour attached.
 */
package hd.engine

/** Состояние ворот. */
enum class GateState {
    IN_CHANNEL,
    HANGING,
    DORMANT,
    OPEN,
}
