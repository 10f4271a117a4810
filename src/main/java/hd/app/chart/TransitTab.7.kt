package hd.app.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.ChannelLink
import hd.app.theme.Palette
import hd.engine.Authority
import hd.engine.Chart
import hd.engine.HdType

@Composable
fun ChannelTransitCard(key: String, link: ChannelLink, chart: Chart, depth: @Composable (CardSection) -> Unit) {
    // Texts are looked up by the full key strings that channelCardKeys builds, so the subject here
    // must match the prefix in channelCardKeysOf.
    val map = rememberSubject("type.transits-channel")
    val keys = channelCardKeys(key, link, chart.type, chart.authority)
    val what = map[keys.what]; val fix = map[keys.speed]; val you = map[keys.you]; val chgKey = keys.change; val chg = chgKey?.let { map[it] }
    // Если текстов нет ни по одному ключу, вместо секций показываем заглушку.
    Column(modifier = Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 4.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(linkCaption(key, link), color = Palette.textMuted, fontSize = 11.sp, lineHeight = 15.sp)
        // The placeholder shows only when all four texts are missing. In that case the depth
        // sections are skipped as well.
        val hasAny = listOfNotNull(what, fix, you, chg).isNotEmpty()
        if (!hasAny) {
            Text("Описание скоро появится.", color = Palette.textMuted, fontSize = 13.sp)
        } else {
            what?.let { Markup(it) }
            depth(CardSection.LOUD)
            depth(CardSection.FIX)
            depth(CardSection.CHEM)
            fix?.let { CardPart("На долго ли", it) }
            depth(CardSection.WHO)
            you?.let { CardPart("Как быть вам", it) }
            chg?.let { CardPart("Если канал меняет ваш тип", it) }
        }
    }
}

/** Ключ текста: префикс темы, отсортированные части и `view=full` через пробел. */
private fun channelCardKeysOf(vararg ss: String) = (listOf("type.transits-channel") + ss.sorted() + "view=full").joinToString(" ")

/**
 * Parts are sorted before joining, so argument order does not matter. For example,
 * ("kind=dominance", "channel=X") gives "type.transits-channel channel=X kind=dominance
 * view=full".
 */
fun channelCardKeys(key: String, link: ChannelLink, type: HdType, authority: Authority): ChannelCardKeys {
    // When link.side is null, the literal "null" goes into the keys.
    val side = link.side?.id
    val linkKeys = when (link.kind) {
        hd.app.data.LinkKind.DOMINANCE -> channelCardKeysOf("channel=$key", "kind=dominance")
        else -> channelCardKeysOf("channel=$key", "gate=${link.gate}", "kind=${link.kind.id}", "side=$side")
    }
    val speed = hd.app.data.speedGroup(link.holder)
    val speedKeys = if (link.kind == hd.app.data.LinkKind.EM) channelCardKeysOf("speed=$speed", "side=$side") else channelCardKeysOf("speed=$speed", "kind=${link.kind.id}")
    // This when has no else branch, so a new LinkKind must be added here before the code compiles.
    val situation = when (link.kind) { hd.app.data.LinkKind.DOMINANCE -> "dominance"; hd.app.data.LinkKind.EM -> "em-$side"; hd.app.data.LinkKind.COMPROMISE -> "compromise-$side" }
    // The key uses the enum name in lowercase, so renaming an Authority constant changes which
    // texts are found.
    val typeId = typeId(type); val authId = authority.name.lowercase()
    val youKeys = channelCardKeysOf("situation=$situation", "type=$typeId", "authority=$authId")
    // This is null when link.change is null, and then the change section is not shown.
    val changeKeys = link.change?.let { channelCardKeysOf("change=$it", "type=$typeId") }
    return ChannelCardKeys(linkKeys, speedKeys, youKeys, changeKeys)
}

@Composable
private fun CardPart(label: String, value: String) = Column(verticalArrangement = Arrangement.spacedBy(4.dp)) { Text(label, color = Palette.text, fontSize = CARD_HEAD, fontWeight = FontWeight.SemiBold); Markup(value) }
