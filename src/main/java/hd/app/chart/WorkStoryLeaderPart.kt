/*
 * Passes the full profile, all names, the current leader index and the onLeader callback unchanged
 * to LeaderPart.
 */
package hd.app.chart

import androidx.compose.runtime.Composable
import hd.app.data.PentaProfile

// Секция выбора руководителя группы.
internal class WorkStoryLeaderPart(
    private val whole: PentaProfile,
    private val allNames: List<String>,
    private val leader: Int?,
    private val onLeader: (Int?) -> Unit,
) : @Composable () -> Unit {
    @Composable override fun invoke() = LeaderPart(whole, allNames, leader, onLeader)
}
