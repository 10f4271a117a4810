package hd.app.chart

import hd.engine.Activation
import hd.engine.ChannelDef

/** Элемент длинного списка: вид, канал, активации, кросс и натальные ворота. */
class LongItem(
  val kind: LongKind,
  val channel: ChannelDef?,
  val acts: List<Activation>,
  val cross: List<Activation>,
  val natalGates: List<Int>,
) {
  /** Ключ канала вида «меньшие-большие ворота»; null без канала. */
  val key get() = channel?.let { "${minOf(it.a, it.b)}-${maxOf(it.a, it.b)}" }
}
