/*
 * Closes the date picker when a press lands outside both the wheels and the date field.
 * watchPickerTaps loops without end over pointer events, and closePicker commits any pending wheel
 * date to born before clearing pending and picking.
 */
package hd.app.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import java.time.LocalDateTime

private suspend fun AwaitPointerEventScope.watchPickerTaps(
    picking: MutableState<Boolean>,
    formRoot: MutableState<Offset>,
    wheelsBounds: MutableState<Rect>,
    fieldBounds: MutableState<Rect>,
    pending: MutableState<LocalDateTime?>,
    born: MutableState<LocalDateTime?>,
) {
    while (true) {
        // The Initial pass lets this see each press before child elements handle it.
        val ev = awaitPointerEvent(PointerEventPass.Initial)
        // Only presses matter, and only while picking is true.
        if (ev.type != PointerEventType.Press || !picking.value) continue
        // Adding formRoot moves the position into the space the bounds are compared in; a press at
        // (10, 20) with formRoot (100, 200) is tested at (110, 220).
        val screenPos = ev.changes.first().position + formRoot.value
        val inside = wheelsBounds.value.contains(screenPos) ||
            fieldBounds.value.contains(screenPos)
        if (!inside) closePicker(pending, born, picking)
    }
}

/** Closes the date picker, keeping the date picked on the wheels, if any. */
private fun closePicker(
    pending: MutableState<LocalDateTime?>,
    born: MutableState<LocalDateTime?>,
    picking: MutableState<Boolean>,
) {
    // With no pending date, born keeps its value.
    pending.value?.let { born.value = it }
    pending.value = null
    picking.value = false
}
