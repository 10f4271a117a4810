/*
 * Answers each snapshot emission with syncNow on the chart and folder lists, ignoring the emitted
 * value.
 */
package hd.app

import androidx.compose.runtime.snapshots.SnapshotStateList
import hd.app.data.Folder
import hd.app.data.SavedChart
import hd.app.data.Snapshot
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.Mutex

/*
 * Syncs whenever the snapshot flow emits, between the periodic ticks.
 */
class SnapshotSyncCollector(
    private val syncLock: Mutex,
    private val charts: SnapshotStateList<SavedChart>,
    private val folders: SnapshotStateList<Folder>,
) : FlowCollector<Snapshot> {
    override suspend fun emit(value: Snapshot) {
        // The upstream flow waits here until syncNow finishes, because emit suspends through the
        // whole sync.
        syncNow(syncLock, charts, folders)
    }
}
