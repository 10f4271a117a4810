package hd.app.chart

import hd.app.data.SkyVoice

import java.time.Instant

/** The gate the sun occupies right now. */
suspend fun currentSunGate(): Int {
    // Reads the clock on each call, so results track the present moment.
    return SkyVoice.sunGate(Instant.now())
}
