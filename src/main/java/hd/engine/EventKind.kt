package hd.engine

/** Вид события по типу взаимодействующих сторон. */
enum class EventKind {
    /** Транзит к натальной карте. */
    TRANSIT_TO_NATAL,

    /** Транзит к транзиту. */
    TRANSIT_TO_TRANSIT,
}
