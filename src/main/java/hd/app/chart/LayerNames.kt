package hd.app.chart

import hd.engine.Center
import hd.engine.CircuitGroup

/** Имена слоя. */
internal class LayerNames(
  val id: String,
  val main: String,
  val voice: String?,
  val side: String,
  val byChannel: Boolean = true,
  val hanging: Boolean = false,
  val groupIds: Map<CircuitGroup, String>? = null,
  val combo: String? = null,
  /** Разрешённые каналы. */
  val channels: Set<String>? = null,
  val twoChannels: Boolean = false,
  val throat: Boolean = true,
  val open: List<Center>,
)
