/*
 * Maps the number of defined areas to a named category.
 */
package hd.engine

/** Категория разрозненности центров по числу определённых областей. */
enum class DefinitionKind {
    NONE, SINGLE, SPLIT, TRIPLE, QUADRUPLE;

    companion object {
        /**
         * Any count of 4 or more, and also any negative count, gives QUADRUPLE.
         */
        fun of(areaCount: Int): DefinitionKind = when (areaCount) {
            0 -> NONE
            1 -> SINGLE
            2 -> SPLIT
            3 -> TRIPLE
            else -> QUADRUPLE
        }
    }
}
