package hd.app.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.DeviceInfo
import hd.app.theme.Palette
import java.time.ZoneId

private val PROVIDER_TITLES = mapOf("yandex" to "Яндекс ID", "vk" to "VK ID", "mail" to "Mail")
private val PROVIDER_COLORS = mapOf(
    "yandex" to Color(0xFF000000),
    "vk" to Color(0xFF0077FF),
)

@Composable
private fun ProviderButton(provider: String, enabled: Boolean, onClick: () -> Unit) {
    // An unknown provider id is shown as is rather than dropped.
    val title = PROVIDER_TITLES[provider] ?: provider
    val label = "Войти с $title"
    val color = PROVIDER_COLORS[provider]
    // Only providers listed in PROVIDER_COLORS get a filled button with white text. Others,
    // including "mail", which has a title but no colour, fall back to an outlined button in the
    // theme text colour.
    if (color != null) {
        Button(onClick = onClick, enabled = enabled,
            colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = Color.White),
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp)) {
            Text(label, fontWeight = FontWeight.SemiBold)
        }
    } else {
        OutlinedButton(onClick = onClick, enabled = enabled,
            colors = ButtonDefaults.outlinedButtonColors(contentColor = Palette.text),
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp)) {
            Text(label, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Что даёт учётная запись. */
@Composable
private fun Gives() {
    Text(
        "• покупки хранятся в учётной записи — подписка на свою карту, расшифровки людей, " +
            "пар и циклов открываются и на другом телефоне\n" +
            "• карты и папки можно хранить на сервере и открывать на другом устройстве — " +
            "синхронизация включается в «Настройках»",
        color = Palette.textMuted,
        fontSize = 13.sp,
        modifier = Modifier.padding(top = 8.dp),
    )
}

/** Строка устройства: имя, последняя активность, содержимое справа. */
@Composable
private fun DeviceRow(info: DeviceInfo, status: String?, content: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The weight lets the name column take the leftover width, so content keeps its natural
        // size at the right edge.
        Column(Modifier.weight(1f)) {
            Text(info.name, color = Palette.text, fontSize = 14.sp)
            // A non-null status replaces the last-seen line. Otherwise lastSeen is shown in the
            // phone's current system time zone, so the same device reads differently across zones.
            Text(
                status ?: ("заходили " +
                    Formats.dateTime.format(info.lastSeen.atZone(ZoneId.systemDefault()))),
                color = Palette.textMuted, fontSize = 12.sp,
            )
        }
        content()
    }
    // The divider follows every row, the last one included.
    HorizontalDivider(color = Palette.outline)
}
