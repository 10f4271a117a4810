/*
 * Holds app-wide Compose state, so reads of the back action and both flags recompose when they
 * change.
 */
package hd.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object HomeBack {
  var action: (() -> Unit)? by mutableStateOf(null)
  var space: Boolean by mutableStateOf(false)
  var scheme: Boolean by mutableStateOf(false)
}
