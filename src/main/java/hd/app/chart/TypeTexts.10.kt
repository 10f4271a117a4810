package hd.app.chart

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Content
import hd.app.theme.Palette
import hd.engine.Center
import hd.engine.Chart
import hd.engine.Definition

/** Каналы YES-части, в порядке показа. */
public val YES_CHANNELS: List<String> = listOf(
    "13-33", "57-20", "37-40", "30-41", "34-10", "16-48", "8-1",
)

/** Висящие ворота YES-части, в порядке показа. */
public val YES_GATES: List<Int> = listOf(26, 2, 3, 36, 49)

/** Пары центр↔Горло. */
private val MG_THROAT_MOTORS: List<Pair<Center, Pair<String, String>>> = listOf(
    Center.SOLAR_PLEXUS to ("solar" to "Эмоции → Горло: импульс проявить эмоцию"),
    Center.HEART to ("heart" to "Воля → Горло: собственная воля хочет говорить"),
    Center.HEAD to ("head" to "Голова → Горло: импульс вдохновения"),
    Center.SPLEEN to ("spleen" to "Селезёнка → Горло: интуитивный сигнал хочет быть сказан"),
    Center.AJNA to ("ajna" to "Аджна → Горло: мысль хочет быть сказана"),
    Center.ROOT to ("root" to "Импульс Корня — кнут, проталкивающий тебя к действию"),
)
