package hd.app.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue

/**
 * The animation clock, with separate time values for the sphere and the lights.
 */
internal class HomeClock(start: Float) {
    /**
     * Snapshot state, so readers update whenever either value is written.
     */
    var sphere by mutableFloatStateOf(start)
    var light by mutableFloatStateOf(start)
}
