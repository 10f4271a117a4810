package hd.engine

/** Откуда удержание: натал или транзит. */
enum class HoldSource { NATAL, TRANSIT }
