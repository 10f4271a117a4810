/*
 * Builds lines with familyWho from the profile, index and names, and passes the result to WhoLines
 * when invoked.
 */
package hd.app.chart

import androidx.compose.runtime.Composable
import hd.app.data.PentaProfile

internal class FamilyStoryWhoBody(
    private val profile: PentaProfile,
    private val index: Int,
    private val names: List<String>,
) {
    @Composable
    operator fun invoke() {
        WhoLines(familyWho(profile, index, names))
    }
}
