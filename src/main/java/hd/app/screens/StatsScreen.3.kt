package hd.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.OuterSides
import hd.app.data.PlanetStats
import hd.app.theme.Palette
import hd.app.theme.centered
import hd.engine.Planet

@Composable
fun PlanetsContent(planet: Planet? = null) {
    // Padding comes after verticalScroll, so the 16dp inset scrolls with the content.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(
            "Где планета фиксирует линии И-Цзина: доля от всех её фиксаций. ▲ — экзальтации, ▽ — падения.",
            fontSize = 12.sp, lineHeight = 16.sp, color = Palette.textMuted,
        )
        // A block is highlighted only when its planet equals the argument, so the default null
        // highlights none.
        for (stat in PlanetStats.all) PlanetBlock(stat, stat.planet == planet)
        OuterInWorld()
    }
}

@Composable private fun OuterInWorld() {
    // The stamp needs at least 5 characters, or substring(5) below throws; with 5 or 6 the month
    // part comes out short. A stamp starting "2024-05" gives "05.2024".
    val sides = OuterSides.computed
    Column(
        Modifier.padding(top = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            "Нептун и Плутон в мире", color = Palette.text,
            style = centered.copy(fontSize = 15.sp, fontWeight = FontWeight.Bold),
        )
        // Characters 5..6 of the computed stamp, a dot, then its first four characters.
        val years = "${sides.take(7).substring(5)}.${sides.take(4)}"
        Text(
            "Медленная планета фиксирует сторону линии у целого поколения: родившиеся в эти годы " +
                "несут её всю жизнь. Когда носителей не остаётся, этого качества нет в мире, пока " +
                "планета не вернётся в ворота линии или в гармонические. Посчитано на $years.",
            fontSize = 12.sp, lineHeight = 16.sp, color = Palette.textMuted,
        )
        HorizontalDivider(color = Palette.outline)
        // Blocks appear in this fixed order: Neptune, then Pluto.
        for (planet in listOf(Planet.NEPTUNE, Planet.PLUTO)) OuterPlanetBlock(planet)
    }
}
