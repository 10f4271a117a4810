/*
 * Builds the dream-type tab. nightType turns the dream chart into a night HdType, and shiftOf and
 * sleepOf turn the waking and night types into content-key suffixes. DreamTypeTab then renders a
 * header and four folds whose texts are looked up by subject key. A section body appears only when
 * the account is unlocked and its main text was found; otherwise a subscriber placeholder is
 * shown.
 */
package hd.app.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import hd.app.data.Account
import hd.app.data.DreamLayers
import hd.app.theme.Palette
import hd.engine.Authority
import hd.engine.DreamChart
import hd.engine.DreamType
import hd.engine.HdType
import hd.engine.Names

// «Тип сна»: тип считается по карте сна, тексты разделов приходят с сервера.
// Тексты разделов видны только подписчику.

private val NIGHT_KEY = mapOf(
    HdType.REFLECTOR to "reflector",
    HdType.PROJECTOR to "projector",
    HdType.GENERATOR to "generator",
    HdType.MANIFESTING_GENERATOR to "mg",
    HdType.MANIFESTOR to "manifestor",
)

/** Как тип сна относится к дневному — ключ порции «Что меняется ночью». */
fun shiftOf(waking: HdType, night: HdType): String {
    val generator = setOf(HdType.GENERATOR, HdType.MANIFESTING_GENERATOR)
    // Branch order matters: generator cases are settled first and equality next. So waking
    // MANIFESTOR with night MANIFESTOR gives "same", not "open". Waking PROJECTOR with night
    // GENERATOR gives "power", and PROJECTOR with REFLECTOR falls through to "swap".
    return when {
        waking in generator && night in generator -> "generator"
        waking in generator && night == HdType.MANIFESTOR -> "manifestor"
        waking in generator -> "rest"
        night in generator -> "power"
        waking == night -> "same"
        night == HdType.MANIFESTOR -> "manifestor"
        waking == HdType.MANIFESTOR -> "open"
        else -> "swap"
    }
}

/** Как спать по дневному типу — ключ порции «Как засыпать». */
fun sleepOf(waking: HdType): String = when (waking) {
    // Only the two generator types get their own key; every other waking type shares "nonsacral".
    HdType.GENERATOR -> "generator"
    HdType.MANIFESTING_GENERATOR -> "mg"
    else -> "nonsacral"
}

@Composable
fun DreamTypeTab(waking: HdType, dream: DreamChart, dreamAuthority: Authority? = null) {
    // Без подписки вместо текстов разделов показывается заглушка.
    val unlocked = Account.unlocked
    val flow = rememberSubject("dream.type.all")
    // Lookup keys follow the form "<subject> part=<part> view=<view>". A missing entry yields
    // null, and the intro block is then skipped.
    val intro = flow["dream.type.all part=intro view=full"]
    val night = nightType(dream)
    val shift = shiftOf(waking, night)
    val sleep = sleepOf(waking)
    // Порция «что меняется» — по паре дневного и ночного типа.
    val kind = DreamLayers.pair(waking, night)
    // Without a dream authority there is no morning layer, and that section shows only its main
    // text.
    val morning = dreamAuthority?.let { DreamLayers.morning(it, dream) }
    val wakingName = Names.of(waking).lowercase()
    val nightName = Names.of(night).lowercase()

    TocAlwaysShown()
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            "Днём — $wakingName, ночью — $nightName",
            color = Palette.text,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            if (waking == night) "Ваш тип ночью сохраняется — так только у 13 % людей"
            else "Ночью ваш тип меняется — как у 87 % людей",
            color = Palette.textMuted,
            fontSize = 13.sp,
        )

        if (intro != null) Column(Modifier.padding(top = 8.dp, bottom = 6.dp)) { Markup(intro) }

        HorizontalDivider(Modifier.padding(top = 8.dp), color = Palette.outline)

        val sections = listOf(
            Section("type", "Ночью вы — $nightName", "dream.type.${NIGHT_KEY.getValue(night)}"),
            Section("shift", "Что меняется ночью", "dream.shift.$shift",
                kind?.to("full")),
            Section("sleep", "Как засыпать", "dream.sleep.$sleep"),
            Section("morning", "Своя аура и утро", "dream.sleep.all",
                morning),
        )
        // The index is used only to leave the divider off the last fold.
        sections.forEachIndexed { i, s ->
            val text = rememberSubject(s.subject)["${s.subject} part=full view=full"]
            // The layer pair is destructured as subject id and part, and it is looked up with the
            // same key form as the main text.
            val layerText = s.layer?.let { (id, part) -> rememberSubject(id)["$id part=$part view=full"] }
            PairFold(s.title, key = "dream-type-${s.id}", divider = i != sections.lastIndex) {
                // Текст слоя — дополнительный, под основным.
                if (unlocked && text != null) {
                    Markup(text)
                    if (layerText != null) Markup(layerText)
                } else {
                    ForSubscribers("Раздел «${s.title}»")
                }
            }
        }
    }
}

/** Тип сна: Генератор становится Мг, если горло связано с мотором, — иначе остаётся Генератором. */
fun nightType(dream: DreamChart): HdType = when (dream.type) {
    DreamType.REFLECTOR -> HdType.REFLECTOR
    DreamType.PROJECTOR -> HdType.PROJECTOR
    DreamType.GENERATOR ->
        if (dream.definition.throatConnectedToMotor) HdType.MANIFESTING_GENERATOR else HdType.GENERATOR
    DreamType.MANIFESTOR -> HdType.MANIFESTOR
}
