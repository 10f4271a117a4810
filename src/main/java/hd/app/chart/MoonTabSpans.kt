package hd.app.chart

import hd.app.data.MoonMonth
import hd.app.data.MoonSpan
import hd.engine.Chart

import java.time.Instant

/** Спаны Луны для карты между from и to. */
internal fun moonTabSpans(chart: Chart, from: Instant?, to: Instant?): List<MoonSpan> =
    MoonMonth.spans(chart, from!!, to!!)
