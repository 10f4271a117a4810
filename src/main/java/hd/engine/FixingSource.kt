package hd.engine

/** Степень прямоты. Порядок важен: меньший ordinal сильнее, state берёт минимум. */
enum class FixingSource { DIRECT, SAME_GATE, HARMONIC }
