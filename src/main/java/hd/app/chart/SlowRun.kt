package hd.app.chart

// A run starting at fromJd and ending at untilJd (null when open-ended);
// the flags tell whether the run starts and ends.
class SlowRun(
    val fromJd: Double,
    val untilJd: Double?,
    val starts: Boolean,
    val ends: Boolean,
)
