package hd.app.chart

/**
 * Сроки долгих пунктов для строк; при любой ошибке расчёта — пустая карта.
 */
internal fun lunarLongRowsTimingOrEmpty(
    context: CycleContext,
    items: List<LongItem>
): Map<LongItem, LongTiming> = try {
    timings(context.natal, context.jd, items)
} catch (t: Throwable) {
    // Any Throwable, errors included, yields an empty map, so failure looks like no timings.
    emptyMap()
}
