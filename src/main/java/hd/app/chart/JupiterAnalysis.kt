package hd.app.chart

import hd.app.data.Engine
import hd.engine.Ingress
import hd.engine.Planet

/**
 * Any failure from the engine yields an empty list; results ascend by jd.
 */
private fun jupiterIngresses(context: CycleContext, end: Double): List<Ingress> =
  runCatching {
    Engine.ingresses(context.jd, end, listOf(Planet.JUPITER)).sortedBy { it.jd }
  }.getOrDefault(emptyList())
