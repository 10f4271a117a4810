package hd.engine

/**
 * К какой грани цикла относится связка составной.
 *
 * - [NATAL]  оба гейта канала у натальной карты
 * - [COMPROMISE]  связка вида [ConnectionKind.COMPROMISE]
 * - [EDUCATIONAL]  связка вида [ConnectionKind.DOMINANCE]
 * - [PERSONAL_CONNECTION]  всё остальное
 */
enum class CycleConnectionKind {

    /** Натальная грань: канал целиком в натальной карте. */
    NATAL,

    /** Компромиссная связка. */
    COMPROMISE,

    /** Связка доминирования. */
    EDUCATIONAL,

    /** Остальные связки. */
    PERSONAL_CONNECTION;

    companion object {

        /** Вид грани по форме и виду связки. */
        fun of(connection: ChannelConnection): CycleConnectionKind = when {

            // This check comes first, so a channel whose two gates are both on the natal side is
            // NATAL whatever its ConnectionKind.
            connection.firstGates.size == 2 -> NATAL
            connection.kind == ConnectionKind.COMPROMISE -> COMPROMISE
            connection.kind == ConnectionKind.DOMINANCE -> EDUCATIONAL
            else -> PERSONAL_CONNECTION
        }
    }
}
