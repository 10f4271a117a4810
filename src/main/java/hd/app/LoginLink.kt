/*
 * Keeps a login result in Compose state, which open sets and marks as requested.
 */
package hd.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object LoginLink {
  var ticket: String? by mutableStateOf(null)
  var error: String? by mutableStateOf(null)
  var requested: Boolean by mutableStateOf(false)

  fun open(ticket: String?, error: String?) {
    LoginLink.ticket = ticket
    // With a null ticket, a null error becomes "failed"; any non-null ticket clears the error.
    LoginLink.error = if (ticket == null) error ?: "failed" else null
    requested = true
  }
}
