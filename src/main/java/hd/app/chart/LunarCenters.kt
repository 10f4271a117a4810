package hd.app.chart

import androidx.compose.runtime.Composable
import hd.engine.Activation
import hd.engine.Center

/** Медленные прогоны по центрам; при ошибке — пустая карта. */
private fun slowRunsOrEmpty(context: CycleContext, slow: List<Center>): Map<Center, SlowRun> =
  runCatching { slowRuns(context.natal, context.jd, slow) }.getOrDefault(emptyMap())

/** Акцент фиксации для звука активации. */
@Composable
private fun SoundAccent(activation: Activation, sound: Sound) = FixAccent(activation, sound.fix)
