/*
 * Channel between gates a and b, with its circuit, optional stream and "a-b" key.
 */
package hd.engine

/** Определение одного канала. */
data class ChannelDef(
    val a: Int,
    val b: Int,
    val circuit: Circuit,
    val stream: Stream?,
) {
    val key: String get() = "$a-$b"
}
