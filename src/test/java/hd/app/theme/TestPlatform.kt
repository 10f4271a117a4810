package hd.app.theme

import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import java.io.File

/** The platform for tests: data in [dataDir], a known version, no icons or fonts. */
class TestPlatform(override val dataDir: File) : PlatformBits {
    override val version = "1.0"
    override fun icon(resource: String, density: Density): Painter? = null
    override fun font(path: String, bytes: ByteArray, weight: FontWeight): Font = throw UnsupportedOperationException()
}
