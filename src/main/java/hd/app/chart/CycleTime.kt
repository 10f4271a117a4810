package hd.app.chart

/** Time marks of a cycle with its phase label. */
class CycleTime(
    val marks: List<TimeMark>,
    val phase: String,
)
