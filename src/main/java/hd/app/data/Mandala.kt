package hd.app.data

import hd.engine.WHEEL

/**
 * The Rave Mandala: the 64-position gate wheel with its quarters and faces, and each gate's
 * hexagram lines, codon and amino acid.
 *
 *   - Hexagrams are laid out by the King Wen grid, upper trigram by row, lower trigram by column.
 *   - A hexagram's lines are stored as six bits, line 1 (bottom) the lowest bit.
 */
object Mandala {

    // Quarters of the wheel (16 positions each) and faces (4 positions each), in wheel order.
    val QUARTERS = listOf("Mutation", "Initiation", "Civilization", "Duality")
    /**
     * Sixteen faces, four per quarter, so faceOf(position) indexes this list directly and
     * faceOf(p) / 4 equals quarterOf(p) for non-negative p.
     */
    val FACES = listOf(
        "Hades", "Prometheus", "Vishnu", "Keepers of the Wheel",         // Mutation
        "Kali", "Mitra", "Michael", "Janus",                             // Initiation
        "Maia", "Lakshmi", "Parvati", "Ma'at",                           // Civilization
        "Thoth", "Harmonia", "Christ", "Minerva",                        // Duality
    )

    // Codon tables: each pair of lines (1-2, 3-4, 5-6) is one RNA base, the first base from
    // lines 1-2: (1,1) = A, (1,0) = C, (0,1) = G, (0,0) = U. Amino acids from the standard
    // genetic code, indexed by the bases' positions in BASES; '*' = stop.
    private const val BASES = "UCAG"
    /**
     * 64 letters indexed by first base * 16 + second * 4 + third, bases ranked as in BASES. E.g.
     * AUG → 2*16 + 0*4 + 3 = 35 → 'M'.
     */
    private const val GENETIC_CODE =
        "FFLLSSSSYY**CC*WLLLLPPPPHHQQRRRRIIIMTTTTNNKKSSRRVVVVAAAADDEEGGGG"

    /**
     * Keys cover every letter in GENETIC_CODE, so getValue in aminoAcid and aminoRu cannot throw
     * for a gate on the wheel.
     */
    private val AMINO_NAMES = mapOf(
        'F' to "Phenylalanine", 'L' to "Leucine", 'S' to "Serine", 'Y' to "Tyrosine",
        '*' to "Stop codon", 'C' to "Cysteine", 'W' to "Tryptophan", 'P' to "Proline",
        'H' to "Histidine", 'Q' to "Glutamine", 'R' to "Arginine", 'I' to "Isoleucine",
        'M' to "Methionine", 'T' to "Threonine", 'N' to "Asparagine", 'K' to "Lysine",
        'V' to "Valine", 'A' to "Alanine", 'D' to "Aspartic acid", 'E' to "Glutamic acid",
        'G' to "Glycine",
    )

    // The same amino-acid names in Russian, for display.
    private val AMINO_RU = mapOf(
        'F' to "Фенилаланин", 'L' to "Лейцин", 'S' to "Серин", 'Y' to "Тирозин",
        '*' to "Стоп-кодон", 'C' to "Цистеин", 'W' to "Триптофан", 'P' to "Пролин",
        'H' to "Гистидин", 'Q' to "Глутамин", 'R' to "Аргинин", 'I' to "Изолейцин",
        'M' to "Метионин", 'T' to "Треонин", 'N' to "Аспарагин", 'K' to "Лизин",
        'V' to "Валин", 'A' to "Аланин", 'D' to "Аспарагиновая кислота",
        'E' to "Глутаминовая кислота", 'G' to "Глицин",
    )

    /**
     * KING_WEN row or column index → that trigram's three line bits, bottom line lowest; e.g.
     * index 1 → 1, only the bottom line yang.
     */
    private val ORDER = intArrayOf(QIAN, ZHEN, KAN, GEN, KUN, XUN, LI, DUI) // step → QIAN ZHEN KAN GEN KUN XUN LI DUI

    // King Wen: KING_WEN[upperTrigram][lowerTrigram] → hexagram 1..64.
    private val KING_WEN = arrayOf(
        intArrayOf(1, 25, 6, 33, 12, 44, 13, 10),
        intArrayOf(34, 51, 40, 62, 16, 32, 55, 54),
        intArrayOf(5, 3, 29, 39, 8, 48, 63, 60),
        intArrayOf(26, 27, 4, 52, 23, 18, 22, 41),
        intArrayOf(11, 24, 7, 15, 2, 46, 36, 19),
        intArrayOf(9, 42, 59, 53, 20, 57, 37, 61),
        intArrayOf(14, 21, 64, 56, 35, 50, 30, 38),
        intArrayOf(43, 17, 47, 31, 45, 28, 49, 58),
    )

    // Hexagram id → 6-bit lines, LSB = line 1 (bottom).
    private val HEXAGRAMS = IntArray(65).also { h ->
        for (u in ORDER.indices) for (l in ORDER.indices) {
            // Upper trigram fills bits 3-5, lower bits 0-2. E.g. KING_WEN[0][1] = 25 gets (7 shl
            // 3) or 1 = 57, binary 111001. Index 0 is never written, since ids run 1..64.
            h[KING_WEN[u][l]] = (ORDER[u] shl 3) or ORDER[l]
        }
    }
    private const val QIAN = 7; private const val ZHEN = 1; private const val KAN = 2; private const val GEN = 4
    private const val KUN = 0; private const val XUN = 6; private const val LI = 5; private const val DUI = 3

    /**
     * Unlike gateAt, quarterOf and faceOf don't wrap: positions outside 0..63 give indices outside
     * QUARTERS and FACES.
     */
    const val QUARTER_GATES = 16 // 64-wheel positions per quarter
    const val FACE_GATES = 4     // 64-wheel positions per face

    /** Quarter index fed by a 64-wheel position. */
    fun quarterOf(position: Int): Int = position / QUARTER_GATES

    /** Face index fed by a 64-wheel position. */
    fun faceOf(position: Int): Int = position / FACE_GATES

    /** The gate sitting at a 64-wheel position. */
    fun gateAt(position: Int): Int = WHEEL[((position % 64) + 64) % 64]

    /** A gate's hexagram as six line bits, line 1 the lowest bit. */
    fun lines(gate: Int): Int = HEXAGRAMS[gate]

    /** One line of a gate: true = yang, false = yin. */
    fun isYang(gate: Int, line: Int): Boolean = ((HEXAGRAMS[gate] shr (line - 1)) and 1) == 1

    /** The gate's codon as RNA, the first base from lines 1-2. */
    fun codon(gate: Int): String = (0 until 3).joinToString("") { i ->
        val hex = HEXAGRAMS[gate]
        // Base i pairs (odd line, even line), bits 2i and 2i+1. E.g. 57 = 111001 gives (1,0) C,
        // (0,1) G, (1,1) A, so "CGA".
        when ((((hex shr (2 * i)) and 1)) to ((hex shr (2 * i + 1)) and 1)) {
            1 to 1 -> "A"
            1 to 0 -> "C"
            0 to 1 -> "G"
            else -> "U"
        }
    }

    private fun aminoLetter(gate: Int): Char {
        val c = codon(gate)
        // codon only emits A, C, G or U, so indexOf never returns -1 and the index stays in 0..63.
        // CGA → 1*16 + 3*4 + 2 = 30 → 'R'.
        return GENETIC_CODE[BASES.indexOf(c[0]) * 16 + BASES.indexOf(c[1]) * 4 + BASES.indexOf(c[2])]
    }

    /** The gate's amino acid (full name) — what the codon codes. */
    fun aminoAcid(gate: Int): String = AMINO_NAMES.getValue(aminoLetter(gate))

    /** The gate's amino acid in Russian — display data, see AMINO_RU. */
    fun aminoRu(gate: Int): String = AMINO_RU.getValue(aminoLetter(gate))

    /** The gate's codon is a stop codon. */
    fun isStop(gate: Int): Boolean = aminoLetter(gate) == '*'

    /** The gate's codon is the start codon AUG. */
    fun isStart(gate: Int): Boolean = codon(gate) == "AUG"

    /** Every gate on the wheel coding the same amino acid, in wheel order. */
    fun family(gate: Int): List<Int> {
        // Scans all 64 positions through gateAt, so the result is in wheel order and holds the
        // gate itself when it sits on the wheel.
        val letter = aminoLetter(gate)
        return (0 until 64).map { gateAt(it) }.filter { aminoLetter(it) == letter }
    }

    /** Line positions (1..6) identical across these gates, all yang or all yin. */
    fun commonLines(gates: List<Int>): List<Int> = (1..6).filter { line -> gates.map { isYang(it, line) }.distinct().size == 1 }
}
