/*
 * Keeps the dark/light choice as Compose state saved in theme.txt; Platform.install must run
 * first.
 */
package hd.app.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File

object ThemeMode {
    private val saved: File get() = File(Platform.current.dataDir, "theme.txt")

    /**
     * A missing file or any other text means light.
     */
    var dark by mutableStateOf(runCatching { saved.readText().trim() == "dark" }.getOrDefault(false))

    fun select(dark: Boolean) {
        this.dark = dark
        runCatching { saved.parentFile?.mkdirs(); saved.writeText(if (dark) "dark" else "light") }
    }
}
