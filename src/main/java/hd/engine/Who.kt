package hd.engine

/** Кто из двух: первый или второй. */
enum class Who { FIRST, SECOND }
