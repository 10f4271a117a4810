package hd.app

import androidx.compose.runtime.MutableState

// Sends the "Now" tab back to its first page.
private suspend fun resetNowTab(nowTab: MutableState<Int>) {
    // Index 0 is the first page; composables reading this state recompose.
    nowTab.value = 0
}
