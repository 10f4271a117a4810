package hd.app.chart

import hd.engine.Center

/**
 * Медленные пробеги по центрам для текущего момента цикла; при любой
 * ошибке расчёта — пустая карта.
 */
internal fun lunarStoryCentersRunsOrEmpty(
    context: CycleContext,
    slow: List<Center>
): Map<Center, SlowRun> = try {
    slowRuns(context.natal, context.jd, slow)
} catch (t: Throwable) {
    // Any Throwable, errors included, yields an empty map, so failure looks like no runs.
    emptyMap()
}
