/*
 * Holds a gate number together with a list of integers, needs.
 */
package hd.app.data

class Receptor(
    val gate: Int,
    val needs: List<Int>,
)
