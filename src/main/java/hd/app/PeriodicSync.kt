/*
 * Runs syncNow forever over the shared chart and folder lists with one lock.
 */
package hd.app

import androidx.compose.runtime.snapshots.SnapshotStateList
import hd.app.data.Folder
import hd.app.data.SavedChart
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex

// Syncs right away, then again every five minutes.
suspend fun periodicSync(syncLock: Mutex, charts: SnapshotStateList<SavedChart>, folders: SnapshotStateList<Folder>) {
    while (true) {
        syncNow(syncLock, charts, folders)
        // This is 300,000 ms. Only cancellation or a thrown error ends the loop.
        delay(5 * 60_000L)
    }
}
