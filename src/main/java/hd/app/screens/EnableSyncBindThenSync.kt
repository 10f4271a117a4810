package hd.app.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import hd.app.data.Binding
import hd.app.data.Folder
import hd.app.data.SavedChart

/** Enable sync and bind, then run [syncNow] once. */
private suspend fun enableSyncBindThenSync(charts: SnapshotStateList<SavedChart>, folders: SnapshotStateList<Folder>, n: Long, syncNow: suspend () -> Unit) { enableSync(); apply(charts, folders, Binding.bind(charts.toList(), folders.toList(), n, true)); syncNow() }
