package hd.app.chart

import androidx.compose.runtime.Composable
import hd.app.data.TextKey

internal class FamilyMembersSideBody(
    private val side: TextKey?,
) {
    @Composable
    operator fun invoke() {
        val it = side
        // A null side emits nothing at all, not an empty Body.
        if (it != null) {
            Body(key = it, includeTitle = true)
        }
    }
}
