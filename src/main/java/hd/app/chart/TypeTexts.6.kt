/*
 * Holds two private lookup tables that turn engine enums into fixed data for the chart code.
 * LAYERS gives each of eight Authority values a LayerNames record, and CENTER_IDS gives each of
 * nine Center values a string id. A key missing from either map yields null from a plain Map get.
 */
package hd.app.chart

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.theme.Palette
import hd.engine.Authority
import hd.engine.CHANNELS
import hd.engine.Center
import hd.engine.Chart
import hd.engine.Derived
import hd.engine.GATE_CENTER
import hd.engine.HdType

/**
 * Each record starts with an id equal to the Authority name in lowercase, then a Russian title and
 * a Russian descriptive phrase. The boolean, map and string arguments that follow are positional,
 * so their order must match the LayerNames constructor. Only SACRAL carries a map, with keys 3 and
 * 2.
 */
private val LAYERS: Map<Authority, LayerNames> = mapOf(
    Authority.EMOTIONAL to LayerNames("emotional", "Эмоциональный мотив", "район эмоционального сплетения", true, false, null, true, null, true),
    Authority.SACRAL to LayerNames("sacral", "Сакральный мотив", "район сакрального центра", false, true, mapOf(3 to "same", 2 to "same"), false, "stream", true),
    Authority.SPLENIC to LayerNames("splenic", "Интуитивный мотив", "район селезёночного центра", false, false, null, false, null, false),
    Authority.EGO to LayerNames("ego", "Эго-мотив", "район сердечного центра", false, false, null, false, "will", true),
    Authority.SELF to LayerNames("self", "Мотив Самости", "район G-центра", false, false, null, false, "will", true),
    Authority.MENTAL to LayerNames("mental", "Ментальный мотив", "сплетения макушки и аджны", false, false, null, false, null, false),
    Authority.NON_SELF to LayerNames("non_self", "Внешний мотив", "решение абсорбируемых центров", false, false, null, false, "polar", false),
    Authority.LUNAR to LayerNames("lunar", "Лунный мотив", "1-месячный лунный цикл", false, false, null, false, null, false),
)

/**
 * Each id is the Center name in lowercase, so HEART_EGO becomes heart_ego. The nine entries all
 * map to distinct strings.
 */
private val CENTER_IDS: Map<Center, String> = mapOf(
    Center.HEAD to "head", Center.AJNA to "ajna", Center.THROAT to "throat",
    Center.G_SELF to "g_self", Center.HEART_EGO to "heart_ego",
    Center.SOLAR_PLEXUS to "solar_plexus", Center.SACRAL to "sacral",
    Center.SPLEEN to "spleen", Center.ROOT to "root",
)
