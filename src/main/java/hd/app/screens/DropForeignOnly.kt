package hd.app.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import hd.app.data.Binding
import hd.app.data.Folder
import hd.app.data.SavedChart

/** Drop what [Binding.foreignTo] selects for [n]; nothing is synced. */
private suspend fun dropForeignOnly(charts: SnapshotStateList<SavedChart>, folders: SnapshotStateList<Folder>, n: Long) { apply(charts, folders, Binding.drop(charts.toList(), folders.toList(), Binding.foreignTo(n))) }
