package hd.app.chart

import androidx.compose.runtime.MutableState

/** Writes a season card's selected index into its state. */
private fun seasonCardSetState(state: MutableState<Int?>, integer: Int?) {
    // Null is stored too; Compose readers recompose when the value changes.
    state.value = integer
}
