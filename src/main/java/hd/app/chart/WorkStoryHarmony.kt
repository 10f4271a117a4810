/*
 * Renders the harmony text built from the profile and the given Harmony as one titled Body.
 */
package hd.app.chart

import androidx.compose.runtime.Composable
import hd.app.data.PentaProfile
import hd.app.data.PentaWorkTexts

// Текст о том, как столпы работают вместе.
internal class WorkStoryHarmony(
    private val p: PentaProfile,
    private val h: PentaProfile.Harmony,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        Body(PentaWorkTexts.harmony(p, h), includeTitle = true)
    }
}
