/*
 * Passes the trimmed second list entry to Keyed; a null list or missing entry passes null.
 */
package hd.app.chart

import androidx.compose.runtime.Composable

class BridgeFoldContent(private val parts: List<String>?) {
    @Composable
    operator fun invoke() {
        Keyed(parts?.getOrNull(1)?.trim())
    }
}
