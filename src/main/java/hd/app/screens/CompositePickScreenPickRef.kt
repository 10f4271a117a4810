/*
 * Wraps the picked-chart list and a two-chart callback as a one-argument function, so each chart
 * it receives goes to compositePickScreenPick together with both.
 */
package hd.app.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import hd.app.data.SavedChart

internal class CompositePickScreenPickRef(
    private val picked: SnapshotStateList<SavedChart>,
    private val onPicked: (SavedChart, SavedChart) -> Unit
) : (SavedChart) -> Unit {
    override fun invoke(chart: SavedChart) {
        compositePickScreenPick(picked, onPicked, chart)
    }
}
