/*
 * No-argument callback that calls refreshNote with its stored coroutine scope and note state each
 * time it is invoked.
 */
package hd.app.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class RefreshPurchasesAction(
    val scope: CoroutineScope,
    val note: MutableState<String>,
) :
    () -> Unit {
    override operator fun invoke() {
        refreshNote(this.scope, this.note)
    }
}
