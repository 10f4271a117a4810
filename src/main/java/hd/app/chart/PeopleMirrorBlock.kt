/*
 * Splits the other person's mind readings by kind and shows them, along with their fears, under
 * the mirror question.
 */
package hd.app.chart

import androidx.compose.runtime.Composable

import hd.app.data.FearTouch
import hd.app.data.LitKind
import hd.app.data.PeopleResonance
import hd.app.data.PeopleTexts

@Composable
internal fun PeopleMirrorBlock(toThem: PeopleResonance, theirFears: List<FearTouch>) {
    // Readings of any kind other than COLOR or LINE end up in neither list.
    val theirMind = toThem.mind.filter { it.second == LitKind.COLOR }
    val theirLine = toThem.mind.filter { it.second == LitKind.LINE }
    WithQuestion(PeopleTexts.mirror) {
        PeopleTheirSection(toThem, theirMind, theirLine, theirFears)
    }
}
