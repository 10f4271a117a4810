/*
 * Passes the optional key to Body with its title; a null key makes the invocation draw nothing.
 */
package hd.app.chart

import androidx.compose.runtime.Composable
import hd.app.data.TextKey

internal class FamilyMembersSideBody(
    private val side: TextKey?,
) {
    @Composable
    operator fun invoke() {
        if (side != null) {
            Body(key = side, includeTitle = true)
        }
    }
}
