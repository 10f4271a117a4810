package hd.app.chart

import androidx.compose.runtime.Composable
import hd.engine.Side

/**
 * Личностная сторона лунной истории: Солнце и Земля, свои пункты и заряды
 * этой стороны, центры и планеты.
 */
@Composable
fun LunarStoryPersonality(reading: LunarStoryReading, mind: String?, ctx: CycleContext) {
    StoryFact(
        "Солнце ${reading.sunL.gate}.${reading.sunL.line} · " +
            "Земля ${reading.earthL.gate}.${reading.earthL.line}"
    )
    // The mind text is shown only when it is non-null.
    mind?.let { Markup(mindBody(it)) }
    // Mine and charged items are filtered to the personality side, so design-side items are not
    // shown here.
    reading.mine.filter { it.side == Side.PERSONALITY }.forEach { StoryMine(it) }
    reading.charged.filter { it.side == Side.PERSONALITY }.forEach { StoryCharged(it) }
    StoryCenters(ctx, reading)
    // Only personality activations from main are listed; rest is not passed.
    StoryPlanets(
        "Что ещё будет на уме",
        reading.main.filter { a -> a.act.side == Side.PERSONALITY },
        ctx.natal
    )
}
