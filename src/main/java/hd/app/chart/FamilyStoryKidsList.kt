package hd.app.chart

import androidx.compose.runtime.Composable
import hd.app.data.PentaFamilyTexts
import hd.app.data.PentaProfile

// one note per child: how long until 18 and what grows by then.
@Composable
internal fun FamilyStoryKidsList(kids: List<Int>, names: List<String>, p: PentaProfile) {
    kids.forEach { k ->
        val name = names[k]
        // Each k indexes both names and p.ages, so an out-of-range k throws. Age 13 gives
        // yearsWord(5).
        PentaNote("$name — через ${yearsWord(PentaProfile.ADULT - p.ages[k])}: ${growNote(p, k)}")
    }
    Body(key = PentaFamilyTexts.grow, includeTitle = true)
}
