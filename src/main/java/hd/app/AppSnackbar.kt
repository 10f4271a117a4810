package hd.app

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

// The app's snackbar host.
@Composable
fun AppSnackbar(snackbar: SnackbarHostState) { SnackbarHost(snackbar) }
