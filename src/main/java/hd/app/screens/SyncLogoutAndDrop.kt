/*
 * Runs syncOrFail, then logout, then applies Binding.drop to copies of both lists, selecting
 * entries equal to n.
 */
package hd.app.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import hd.app.data.Binding
import hd.app.data.Folder
import hd.app.data.SavedChart

private suspend fun syncLogoutAndDrop(charts: SnapshotStateList<SavedChart>, folders: SnapshotStateList<Folder>, syncNow: suspend () -> Unit, n: Long?) { syncOrFail(syncNow); logout(); apply(charts, folders, Binding.drop(charts.toList(), folders.toList()) { it == n }) }
