/*
 * Reads the current marks from the State and hands them, the list and the pick callback to
 * FractalGroups, so a change in marks recomposes the groups.
 */
package hd.app.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import hd.app.data.FractalMark
import hd.app.data.SavedChart

@Composable
internal fun PersonPickGroups(
    list: List<SavedChart>,
    onPicked: (SavedChart) -> Unit,
    marks: State<Map<String, FractalMark>>,
) = FractalGroups(list, marks.value, onPicked)
