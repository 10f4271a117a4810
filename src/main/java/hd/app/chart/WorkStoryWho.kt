/*
 * Renders WhoLines from the lines that workWho builds for field m from the profile and names.
 */
package hd.app.chart

import androidx.compose.runtime.Composable
import hd.app.data.PentaProfile

// Строки «кто» для поля m.
internal class WorkStoryWho(
    private val p: PentaProfile,
    private val m: Int,
    private val names: List<String>,
) : @Composable () -> Unit {
    @Composable override fun invoke() = WhoLines(workWho(p, m, names))
}
