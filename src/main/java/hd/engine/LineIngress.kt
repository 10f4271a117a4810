package hd.engine

/**
 * Один транзит: [planet] вошёл на линию [line] ворот [gate] в момент JD
 * [jd].
 */
data class LineIngress(
    val planet: Planet, val jd: Double, val gate: Int, val line: Int,
)
