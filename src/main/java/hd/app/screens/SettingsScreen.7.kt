/*
 * Each helper does a single assignment or read of a Compose state value, so any composable reading
 * that state recomposes once a changed value is written.
 */
package hd.app.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import hd.app.data.FractalMark
import hd.app.data.SavedChart

// Helpers that write picked values into state holders and read the fractal marks from a state.
private fun setChartState(state: MutableState<SavedChart?>, chart: SavedChart) {
  // Replaces whatever chart was held, including null, with a non-null one.
  state.value = chart
}

internal fun setTextState(state: MutableState<String>, text: String) {
  state.value = text
}

private fun setQueryState(state: MutableState<String>, text: String) {
  state.value = text
}

/**
 * Reading value inside a composable subscribes it to later changes of the map.
 */
internal fun readFractalMarks(state: State<Map<String, FractalMark>>): Map<String, FractalMark> =
  state.value
