/*
 * Builds a Compose tab about the chart's voices. It derives a Voices value from the chart and
 * shows a plate for the voice currently in the sky, followed by an intro fold. It then shows one
 * of three things: a note, an offer with a subscribe card, or the full set of folds filled from
 * VoiceTexts. Which one appears depends on unlocked, which defaults to Account.unlocked, and on
 * Purchases.subscribed. SkyPlate and Recognize look up texts by key in subjects from
 * rememberSubject. They split each text with essence, which takes the bold first line, and
 * afterEssence, which takes the rest.
 */
package hd.app.chart

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import hd.app.data.Account
import hd.app.data.ChartView
import hd.app.data.Purchases
import hd.app.data.SavedChart
import hd.app.data.SkyVoice
import hd.app.data.VoiceTexts
import hd.app.data.Voices
import hd.app.theme.Palette

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Прозрачность фона плашки «На небе сейчас». */
private const val SKY_TINT = 0.14f

/**
 * Formats a date as the day of the month and the full Russian month name; Instant.day uses it for
 * the sky plate dates.
 */
private val DAY = DateTimeFormatter.ofPattern("d MMMM", Locale.forLanguageTag("ru"))

/** Название вкладки. */
const val VOICES_TAB = "Голоса ума"

@Composable
fun VoicesTab(view: ChartView, chart: SavedChart?, unlocked: Boolean = Account.unlocked) {
    // Keyed on view.chart, so Voices.of runs again only when the chart itself changes, not on
    // every recomposition.
    val voices = remember(view.chart) { Voices.of(view.chart) }
    Column(Modifier.fillMaxWidth(), Arrangement.spacedBy(10.dp), Alignment.Start) {
        Text(VOICES_TAB, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, color = Palette.text)
        SkyPlate(voices, unlocked)
        Fold("Что это такое", "voices-what", 15, true, false) { Texted(VoiceTexts.intro) }
        when {
            // The order of these branches matters: a subscriber without access sees only this
            // note, and only non-subscribers reach the offer below.
            !unlocked && Purchases.subscribed -> Note("Голоса ума открываются на вашей карте.")
            !unlocked -> VoicesOffer(voices, chart)
            else -> {
                Fold("Главный голос", "voices-main", 15, true) {
                    Texted(VoiceTexts.main(voices))
                    Texted(VoiceTexts.gate(voices))
                    Texted(VoiceTexts.line(voices))
                    Texted(VoiceTexts.center(voices))
                }
                Fold("Голос, который с ним спорит", "voices-counter", 15, true) {
                    Texted(VoiceTexts.counter(voices))
                }
                // The fold is left out entirely when there are no other voices, while the absent
                // fold below always shows at least its intro.
                if (voices.others.isNotEmpty()) Fold("Другие ваши голоса", "voices-others", 15, true) {
                    // Each voice id is converted to Int to pick its text.
                    voices.others.forEach { Texted(VoiceTexts.other(it.toInt())) }
                }
                Fold("Голоса, которые приходят от других", "voices-absent", 15, true) {
                    Texted(VoiceTexts.absentIntro)
                    voices.absent.forEach { Texted(VoiceTexts.absent(it.toInt())) }
                }
                Fold("Что делать, когда голос говорит", "voices-authority", 15, true) {
                    // Recognize adds its own "Узнать" step before the other three, or nothing if
                    // neither voice has an essence.
                    Recognize(voices)
                    Step("Ваш ход")
                    Texted(VoiceTexts.move(voices))
                    Step("Решить")
                    Texted(VoiceTexts.authority(voices))
                    Step("Проверить")
                    Texted(VoiceTexts.check(voices))
                }
            }
        }
    }
}

/** Витрина без доступа: что откроет подписка, и карточка оформления. */
@Composable
private fun VoicesOffer(voices: Voices, chart: SavedChart?) {
    // The count of own voices is 16 minus the absent ones; for example, 5 absent voices gives "11
    // из 16" here and "Остальные 5" below.
    val own = 16 - voices.absent.size
    Column(Modifier.fillMaxWidth().padding(top = 4.dp), Arrangement.Top, Alignment.Start) {
        Text("Что откроет подписка", fontSize = 18.sp, fontWeight = FontWeight.Bold, lineHeight = 24.sp)
        Section("Главный голос", "Фраза, которую ваш ум повторяет годами, — как она звучит именно у вас, насколько громко и всегда ли.")
        Section(
            "Голос, который с ним спорит",
            "Второй голос, с которым главный то спорит, то ищет в нём опору."
        )
        Section(
            "Другие ваши голоса",
            "Своих голосов в вашем уме $own из 16. Каждый — коротко: как его узнать и когда он берёт слово."
        )
        Section(
            "Голоса, которые приходят от других",
            "Остальные ${voices.absent.size} не ваши: они приходят от людей рядом, и как раз им ум верит легче всего."
        )
        Section(
            "Что делать, когда голос говорит",
            "Как узнать голос, что делать вместо того, к чему он толкает, на что опереться в решении и как проверить себя — по вашей карте."
        )
        SubscribeCard(chart)
    }
}

/**
 * Суть главного и спорящего голосов из текстов `mind.voice`, выделенная жирным.
 * Если ни одной сути нет, шаг не показывается.
 */
@Composable
private fun Recognize(voices: Voices) {
    val voiceTexts = rememberSubject("mind.voice")
    val lines = listOf(VoiceTexts.main(voices), VoiceTexts.counter(voices))
        .mapNotNull { voiceTexts[it.key]?.let { t -> essence(t) } }
    // Returning before Step keeps an empty "Узнать" heading from appearing.
    if (lines.isEmpty()) return
    Step("Узнать")
    Markup(lines.joinToString("\n\n") { "**$it**" } + "\n\nКогда в уме звучит одно из этого, говорит голос, а не вы.")
}

/**
 * Плашка текущего голоса неба: суть сверху, по нажатию раскрываются рассказ,
 * роль голоса на карте (при доступе) и следующий голос с даты смены.
 * Пока нет голоса неба или его текста, плашка не показывается.
 */
@Composable
private fun SkyPlate(voices: Voices, unlocked: Boolean) {
    // Starts as null and computes the sky voice for the moment the producer starts, off the main
    // thread; until it arrives the plate renders nothing.
    val sky = produceState<SkyVoice?>(null) {
        value = withContext(Dispatchers.Default) { SkyVoice.at(Instant.now()) }
    }.value ?: return
    val intro = rememberSubject("mind.intro")
    val voice = rememberSubject("mind.voice")
    // Without an intro text for the current face, the whole plate is skipped.
    val face = intro[VoiceTexts.sky(sky.face).key] ?: return
    // Essence takes the first trimmed line longer than four characters that starts and ends with
    // two asterisks: "**Я должен**" gives "Я должен", while "****" is rejected; without such a
    // line the plate is skipped.
    val essence = essence(face) ?: return
    // Роль голоса неба на этой карте — только при доступе.
    val voiced = if (unlocked) voice[VoiceTexts.skyRole(voices.skyRole(sky.face)).key] else null
    // This may be null, and then the line about the next voice is not shown.
    val after = intro[VoiceTexts.sky(sky.next).key]?.let { essence(it) }
    val zone = ZoneId.systemDefault()
    // Toggled by a click anywhere on the plate; it starts collapsed.
    var open by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background(Palette.centerG.copy(alpha = SKY_TINT))
            .clickable { open = !open }
            .padding(horizontal = 14.dp, vertical = 12.dp),
        Arrangement.spacedBy(6.dp), Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "☀ На небе сейчас · до ${sky.to.day(zone)}",
                fontSize = 12.sp, color = Palette.textMuted, modifier = Modifier.weight(1f),
            )
            Icon(
                if (open) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                null, Modifier.size(18.dp), tint = Palette.textMuted,
            )
        }
        Text(essence, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = Palette.text, lineHeight = 21.sp)
        // The essence of the chart role is shown even while the plate is collapsed; the rest of
        // the role text appears only when it is open.
        voiced?.let { essence(it) }?.let { Text(it, fontSize = 13.sp, color = Palette.text, lineHeight = 18.sp) }
        if (open) {
            // afterEssence keeps the text after the first blank line: "**A**\n\nB" gives "B", and
            // a text without a blank line gives an empty string, which is still passed to Markup.
            Markup(afterEssence(face))
            // For the role text, an empty remainder is skipped instead of being rendered.
            voiced?.let { afterEssence(it).takeIf { r -> r.isNotEmpty() } }?.let { Markup(it) }
            after?.let {
                Text("С ${sky.to.day(zone)} — $it", fontSize = 12.sp, color = Palette.textMuted, lineHeight = 17.sp)
            }
        }
    }
}

/**
 * The instant is moved into the given zone before formatting, so the day shown follows the
 * device's local date.
 */
private fun Instant.day(zone: ZoneId): String =
    DAY.format(atZone(zone))

/** Первая строка вида `**…**` (длиннее четырёх символов) без обрамляющих звёздочек. */
private fun essence(text: String): String? =
    text.lineSequence().map { it.trim() }
        .firstOrNull { it.length > 4 && it.startsWith("**") && it.endsWith("**") }
        ?.removeSurrounding("**")

/** Текст после первого пустого абзаца; пустая строка, если абзаца нет. */
private fun afterEssence(text: String): String =
    text.substringAfter("\n\n", "").trim()

/**
 * A bold sub-heading with top padding, used inside the authority fold and by Recognize.
 */
@Composable
private fun Step(title: String) {
    Text(title, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = Palette.text, modifier = Modifier.padding(top = 6.dp))
}
