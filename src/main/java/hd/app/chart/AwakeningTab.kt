/*
 * Computes the awakening result for the natal chart away from the main thread and then lists each
 * channel, then each gate, as a heading line followed by a line of years. Until a result exists,
 * or when the computation throws, the composable returns early and draws nothing.
 */
package hd.app.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.theme.Palette
import hd.engine.Awakening
import hd.engine.Chart
import hd.engine.Julian
import java.time.ZoneOffset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Программа пробуждения: каналы и ворота, которые повторяются в возвратах Солнца, и годы, когда они звучали. */
@Composable
fun AwakeningTab(natal: Chart) {
    // Считается вне главного потока; пока не готово или не вышло — пусто.
    val result by produceState<Awakening.Result?>(null, natal) {
        // runCatching turns any exception from AwakeningStore.of into null, so a failed
        // computation looks the same as one still running. produceState restarts when natal
        // changes, and the earlier value stays in place until the new one is assigned.
        value = withContext(Dispatchers.Default) { runCatching { AwakeningStore.of(natal) }.getOrNull() }
    }
    val r = result ?: return
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Программа пробуждения", color = Palette.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        (r.channels + r.gates).forEach { x ->
            Text(
                "${if (x.theme.b != null) "Канал" else "Ворота"} ${x.theme} · ${x.link.title}",
                color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.Medium,
            )
            // Each lived value is a Julian date turned into an Instant and read as a UTC calendar
            // year, and joinToString uses its default ", " separator. For example, two entries in
            // 2001 and 2013 print as "2001, 2013".
            Text(
                x.lived.joinToString { Julian.toInstant(it).atOffset(ZoneOffset.UTC).year.toString() },
                color = Palette.textMuted, fontSize = 13.sp,
            )
        }
    }
}
