package hd.engine

/** Состояние канала на момент. */
enum class ChannelState {
    DEFINED,

    ONE_GATE,

    OPEN,
}
