/*
 * Lists the family profile's structure as titled facts, mostly wording looked up from maps keyed
 * by profile values, plus one fact per pillar.
 */
package hd.app.chart

import androidx.compose.runtime.Composable
import hd.app.data.PentaProfile
import hd.engine.Names

// the family's structure as titled facts: size, generations, centres, fields, pillars, vortex, trident.
@Composable
internal fun FamilyStoryFacts(p: PentaProfile) {
    Fact("Сколько вас", SIZE_WORDS.getValue(p.size))
    // Capping at 3 makes every count above three share the key-3 wording.
    Fact("Поколения", GENS_WORDS.getValue(minOf(p.genCount, 3)))
    // Takes the part of rhyme before the first '-' as the number shown, so "5-4" reads "определено
    // 5 из девяти"; without a dash the whole string is used.
    Fact("Центры вместе", p.rhyme + ": определено " + p.rhyme.substringBefore('-') + " из девяти")
    Fact(
        "Двенадцать полей",
        if (p.functional) "заняты все" else "пусто: " + p.gaps.joinToString { n -> Names.pentaRole(n).lowercase() + " (" + n + ")" },
    )
    // Each pillar's title names both channel ends and its key.
    p.pillars.forEach { pi ->
        Fact(
            Names.pentaRole(pi.channel.upper) + " · " + Names.pentaRole(pi.channel.lower) + " (" + pi.key + ")",
            STATE_WORDS.getValue(pi.state),
        )
    }
    Fact("Ресурсы и направление", VORTEX_WORDS.getValue(p.vortex))
    Fact("Верхние опоры", tridentNote(p))
}
