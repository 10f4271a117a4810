package hd.app.chart

import hd.app.data.TransitSpan
import hd.app.data.TransitWeek
import hd.engine.Chart

import java.time.Instant

/** The transit spans of [chart] between [from] and [to]. */
internal suspend fun transitCalendarSpans(chart: Chart, from: Instant, to: Instant): List<TransitSpan> =
    TransitWeek.spans(chart, from, to)
