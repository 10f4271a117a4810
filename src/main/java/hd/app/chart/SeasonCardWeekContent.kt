/*
 * Renders one week of a season card as a column: first up to two text blocks, each shown only when
 * its key helper returns a key and nowTexts holds text for that key, then one titled transit card
 * per linked channel. Content is an AnimatedVisibilityScope extension, so it can only be called
 * inside an animated visibility block.
 */
package hd.app.chart

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Seasons
import hd.app.data.TransitWeek
import hd.app.theme.Palette
import hd.engine.ChannelDef
import hd.engine.Chart
import hd.engine.Planet
import kotlin.Pair

internal class SeasonCardWeekContent(private val chart: Chart, private val week: Seasons.Week, private val links: List<Pair<ChannelDef, Set<Planet>>>, private val nowTexts: Map<String, String>) {
  @Composable
  fun AnimatedVisibilityScope.Content() {
    Column(
    Modifier.padding(start = 8.dp, top = 4.dp), verticalArrangement
    = Arrangement.spacedBy(10.dp)
    ) {
      // Часть 1: переключился ли пик.
      seasonChangeKey(chart.type, week.type)?.let { key ->
        nowTexts[key]?.let {
           // The title names the week's type; the chart's own type only feeds the key lookup.
           WeekPart(
            title = "Пик: " + typeAs(week.type), text = it
           )
        }
      }
      // Same two-step lookup: a null key or a key absent from nowTexts both skip this block.
      seasonAuthorityKey(chart.authority, week.authority)?.let { key ->
        nowTexts[key]?.let {
           WeekPart(
            title = "Решать тянет иначе", text = it
           )
        }
      }

      // Часть 2: транзит по каналам, сгруппирован по каналу.
      val holders = mapOf(Planet.SUN to week.sun, Planet.EARTH to week.earth)
      // Only the channel definition is used; each entry's planet set is ignored, and the link is
      // rebuilt from the week's Sun and Earth holders.
      links.forEach { (def, _) ->
         Column {
          Text(
            text = seasonChannelTitle(def.key),
            color = Palette.text,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
          )
          // The trailing lambda is empty, so the card gets no action here.
          ChannelTransitCard(
            def.key,
            TransitWeek.linkOf(chart, def, holders),
            chart
          ) {}
        }
      }
    }
  }
}
