package hd.app.data

import java.time.Instant

/** A stretch of time with one loudness. */
class LoudRun(val start: Instant, val end: Instant, val loudness: Loudness)
