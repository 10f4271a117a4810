/*
 * Renders the settings entry for anonymous usage statistics. It reads flags straight from the
 * Telemetry object after load() has run once through remember, and routes toggle changes to
 * Telemetry.turn. When platformSends is false, the toggle shows an explanatory value with no
 * switch and nothing else is drawn. Otherwise a tappable label below the toggle expands or
 * collapses the list of journal lines.
 */
package hd.app.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Telemetry
import hd.app.theme.Palette

/** Переключатель анонимной статистики + журнал того, что именно отправлено. */
@Composable
internal fun TelemetrySetting() {
    // Загружаем настройки телеметрии один раз при первом показе
    remember { Telemetry.load() }
    // Local composable state starts collapsed. It survives recomposition but resets when the entry
    // leaves composition.
    var showJournal by remember { mutableStateOf(false) }
    // checked needs both flags, so the switch reads off whenever platformSends is false, even if
    // enabled is true. freq still reports enabled alone.
    AlertToggle(
        title = "Статистика использования",
        value = if (Telemetry.platformSends) null else "Отправляет только приложение на телефоне",
        about = "Обезличенные сведения, чтобы находить ошибки: какой экран открыт, сколько строилась " +
            "карта, где произошла ошибка, версия приложения и модель телефона. Почта, имена, даты и " +
            "места рождения, набранный текст не уходят никогда. Номер установки случайный и " +
            "меняется раз в месяц. Ещё — сервису Яндекса AppMetrica (у неё свой номер устройства): " +
            "по какой рекламе установлено приложение, модель телефона, построена ли карта и " +
            "оформлена ли подписка. Выключатель выключает и это.",
        checked = Telemetry.enabled && Telemetry.platformSends,
        showSwitch = Telemetry.platformSends,
        freq = if (Telemetry.enabled) "Включена" else "Выключена",
        onChange = {
            Telemetry.turn(it)
        },
    )
    // This early return drops the journal link and list on platforms that do not send, matching
    // the hidden switch.
    if (!Telemetry.platformSends) return
    Text(
        text = if (showJournal) "Скрыть отправленное" else "Что отправлено",
        color = Palette.text,
        fontSize = 13.sp,
        modifier = Modifier
            .clickable { showJournal = !showJournal }
            .padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
    )
    // The list is composed only while expanded.
    if (showJournal) {
        Column(modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, bottom = 12.dp)) {
            // An empty journal shows this placeholder, and forEach then draws nothing. Otherwise
            // each line gets one Text, in journal order.
            if (Telemetry.journal.isEmpty()) {
                Text("Пока ничего.", color = Palette.textMuted, fontSize = 12.sp)
            }
            Telemetry.journal.forEach { line ->
                Text(
                    text = line,
                    color = Palette.textMuted,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                )
            }
        }
    }
}
