/*
 * draws a full-width bar with one equally sized icon cell per item under a divider and reports
 * taps through onPick. the picked item differs only by tint. inSpace swaps the background, divider
 * and tints for the dark space look.
 */
package hd.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import hd.app.menuIconColor
import hd.app.theme.Marks
import hd.app.theme.Palette

/** height of the icon row **/
private val BAR_HEIGHT = 50.dp

/**
 * quick may be null or absent from items, and then no icon gets the selected tint. selection
 * compares with ==, so equal duplicates all highlight.
 */
@Composable
fun QuickBar(
    items: List<Quick>,
    quick: Quick?,
    inSpace: Boolean = false,
    onPick: (Quick) -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(if (inSpace) HOME_SPACE else Palette.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // the divider sits above the icons to separate the bar from the content over it.
        HorizontalDivider(color = if (inSpace) Color.White.copy(alpha = 0.1f) else Palette.outline)
        Row(
            Modifier
                .fillMaxWidth()
                .height(BAR_HEIGHT),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            items.forEach { it ->
                // tint by state: in space the selected icon is solid white and the rest dimmed
                val tint =
                    if (inSpace) Color.White.copy(alpha = if (it == quick) 1f else 0.5f)
                    else if (it == quick) Palette.text else menuIconColor
                // weight(1f) splits the row width equally, so four items each get a quarter. the
                // whole cell, not just the 26dp icon, takes the tap.
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clickable { onPick(it) },
                    contentAlignment = Alignment.Center,
                ) {
                    // the title doubles as contentDescription so screen readers announce each
                    // icon.
                    Icon(
                        Marks.painter(it.icon),
                        contentDescription = it.title,
                        modifier = Modifier.size(26.dp),
                        tint = tint,
                    )
                }
            }
        }
    }
}
