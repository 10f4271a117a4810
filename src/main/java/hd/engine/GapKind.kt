package hd.engine

/** Вид разрыва — определяет, что о нём говорить. */
enum class GapKind {
    /**
     * Only NARROW is reported in GapText as a flat gate list; the other kinds list their bridges.
     */
    NARROW,
    WIDE,
    OTHER,
}
