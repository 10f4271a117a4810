/*
 * Builds the Compose screen that shows how a chart relates to a crowd. CrowdPage derives a
 * CrowdProfile from the chart and either shows a subscriber card or passes the profile to Crowd.
 * Crowd lays out a fixed sequence of sections, drawing body text from CrowdTexts and headings from
 * the lookup tables at the end of the file. Those tables are read with getValue, so every key the
 * profile yields must be present in its table or rendering throws. The optional sections are shown
 * only when their list is non-empty, which also makes the first() calls inside them safe.
 */
package hd.app.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import hd.app.data.Account
import hd.app.data.CareerProfile
import hd.app.data.ChartView
import hd.app.data.CrowdProfile
import hd.app.data.CrowdTexts
import hd.app.theme.Palette
import hd.engine.Names

/**
 * Tab label, also used as the one entry of CROWD_TABS.
 */
const val CROWD_TAB = "Вы в толпе"
val CROWD_TABS = listOf(CROWD_TAB)

/** Экран «Вы в толпе»: заголовок, подзаголовок и разделы профиля толпы.
 *  Без доступа ([loggedIn] = false) вместо разделов — карточка для подписчиков. */
@Composable
fun CrowdPage(title: String, view: ChartView, loggedIn: Boolean = Account.unlocked) {
    val chart = view.chart
    // Keyed on chart, so the profile is rebuilt only when a different chart arrives, not on every
    // recomposition.
    val profile = remember(chart) { CrowdProfile.of(view.chart) }
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(title, color = Palette.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Text("Что большая группа делает с вами, куда тянет, как вас слышат и кто находит вас среди многих.",
            color = Palette.textMuted, fontSize = 13.sp, lineHeight = 18.sp)
        // The title and subtitle show either way; only the content below them depends on access.
        if (!loggedIn) {
            ForSubscribers(title)
        } else {
            Crowd(profile)
        }
    }
}

// --- «Вы в толпе» ---------------------------------------------------------
@Composable
private fun Crowd(profile: CrowdProfile) {
    // own and throat are lists, and Lead reads their first elements, so both must be non-empty
    // here or first() throws.
    val own = CrowdTexts.own(profile)
    val throat = profile.throat.map { CrowdTexts.throat(it) }

    Lead(own.first(), CrowdTexts.pull(profile), throat.first())

    Section("Что толпа делает с вами", "crowd", true) {
        Text(
            "Как масса взаимодействует с вами: откуда силы, как вас принимают и кто для вас невыносим. "
                + "Расшифровывает вашу карту по Ричарду Рудду (\u00abСистема Дизайна\u00bb, Richard Rudd) музыкой "
                + "подающих каналов: 3-60 «Перемена», 5-15 «Ритмы», 6-59 «Сближение», 9-52 «Концентрация», "
                + "8-1 «Вклад», 7-31 «Всеобщая компетентность», 41-30 «Фантазии», 54-32 «Устремление».",
            color = Palette.textMuted, fontSize = 14.sp, lineHeight = 21.sp)
        Text(
            "<<Теория толп>> 20 века выделяла большой крепче всех инстинктов <<стадное чувство>> — пульт <<масса принимает безоговорочно>>. DD не согласен.",
            color = Palette.textMuted, fontSize = 14.sp, lineHeight = 21.sp)
        Text(
            "В DD масса это потребность быть услышанным — многократная пульсация, называемая каналами масс — потребность, которую каждый несёт и отдаёт, так как это мера всей массы и ощущения в ней каждого отдельного серьёзно. Это первое преобразование. Второе — демократическое - это изоляция индивидуального. Не <<я среди вас>>, а \u00abмы-в-нас\u00bb. И, конечно, \u00abты среди меня\u00bb.",
            color = Palette.textMuted, fontSize = 14.sp, lineHeight = 21.sp)
        Text(
            "Это — чувство большого колеса, в которое входишь не целиком, а только каналом, через который пульсируешь. Пока оно крутится, ты <<среди своих>>.",
            color = Palette.textMuted, fontSize = 14.sp, lineHeight = 21.sp)
    }

    Section("Ваша роль среди многих", "crowd", true) {
        // With no own channels, CrowdTexts.own must return exactly one text, because single()
        // throws on zero or several.
        if (profile.own.isEmpty()) {
            Body(own.single())
        } else {
            // The first channel's body omits its title (includeTitle = i > 0) and each later one
            // includes it.
            profile.own.forEachIndexed { i, ch ->
                Point(WA_NAMES.getValue(ch.key), ch.key) {
                    Body(CrowdTexts.ownChannel(ch), includeTitle = i > 0)
                }
            }
        }
        profile.waGates.forEach { g ->
            val channel = CareerProfile.WA_CHANNELS.first { ch -> g in ch.split('-').map { it.toInt() } }
            val partner = (channel.split('-').map { it.toInt() }.first { it != g })
            Point(WA_NAMES.getValue(channel), "ворота $g$partner") {
                Body(CrowdTexts.gate(g), includeTitle = true)
            }
        }
        Ask(own.first())
    }

    Section("Куда вас тянет", "crowd", true) {
        Body(CrowdTexts.pull(profile))
        Ask(CrowdTexts.pull(profile))
    }

    // Hiding the section when lit is empty also guarantees an element for lit.first() below.
    if (profile.lit.isNotEmpty()) {
        Section("Что толпа в вас зажигает", "crowd", true) {
            profile.lit.forEach { g ->
                Titled(CrowdTexts.lit(g), "ворота $g")
            }
            Ask(CrowdTexts.lit(profile.lit.first()))
        }
    }

    Section("Как вас слышат", "crowd", true) {
        Body(CrowdTexts.voiceFrame, includeTitle = true)
        // A single throat text is shown plainly. With several, each key gets its own titled point,
        // and that key must exist in THROAT_TITLES.
        if (throat.size == 1) {
            Body(throat.single())
        } else {
            profile.throat.forEachIndexed { i, k ->
                Point(THROAT_TITLES.getValue(k)) {
                    Body(CrowdTexts.throat(k), includeTitle = i > 0)
                }
            }
        }
        // Every time key must be "future" or "past", the only keys in TIME_TITLES.
        profile.time.forEach { k ->
            Point(TIME_TITLES.getValue(k)) {
                Body(CrowdTexts.time(k), includeTitle = true)
            }
        }
        Ask(throat.first())
    }

    Section("Кто вас находит", "crowd", true) {
        Body(CrowdTexts.tieFrame, includeTitle = true)
        Body(CrowdTexts.tieState(profile), includeTitle = true)
        profile.bases.forEach { ch ->
            Point(BASE_TITLES.getValue(ch)) {
                Body(CrowdTexts.tieBase(ch), includeTitle = true)
            }
        }
        // The closeness note appears only when the profile counts two or more split parts.
        if (profile.split >= 2) {
            Point("Близость, возникшая в толпе") {
                Text("У вас несколько каналов связи — каждый из них по смыслу наш. Это ваш <<палец\\n\u00bb в других мирах, без которых вам легко отвыкнуть и дольше остаться без вестей\n",
                    color = Palette.textMuted, fontSize = 14.sp, lineHeight = 21.sp)
            }
        }
        Ask(CrowdTexts.tieFrame)
    }

    if (profile.marks.isNotEmpty()) {
        Section("Что ещё влияет", "crowd", true) {
            profile.marks.forEach { name ->
                val (markTitle, tag) = MARK_TITLES.getValue(name)
                Point(markTitle, tag) {
                    Body(CrowdTexts.mark(name), includeTitle = true)
                }
            }
            Ask(CrowdTexts.mark(profile.marks.first()))
        }
    }

    Section("Как это устроено", "crowd", true) {
        Body(CrowdTexts.intro, includeTitle = true)

        Text("Ваш расклад", Modifier.padding(top = 6.dp), Palette.text, 15.sp, fontWeight = FontWeight.SemiBold)
        Facts {
            Fact("", Names.of(profile.chart.type))
            // Falls back in order: own channels as "name (key)", otherwise the lone WA gates,
            // otherwise an empty value.
            Fact("Своя опора",
                if (profile.own.isNotEmpty()) profile.own.joinToString {
                    "${WA_NAMES.getValue(it.key).lowercase()} (${it.key})"
                } else if (profile.waGates.isNotEmpty()) {
                    "только части: ворота " + profile.waGates.joinToString()
                } else "")
            Fact("Сильнее всего тянет",
                "${WA_NAMES.getValue(profile.pull).lowercase()}${profile.pull})")
            Fact("",
                when (profile.throat) {
                    listOf("undefined") -> "не определено"
                    listOf("open") -> ""
                    else -> ""
                })
            Fact("Кто находит в толпе",
                if (profile.bases.isEmpty()) "никто особенно"
                else profile.bases.joinToString { WA_NAMES.getValue(it).lowercase() })
            // Values above 4 are capped to 4, so a split of 6 reads as "четыре части". Counts 0 to
            // 4 each have their own entry.
            Fact("", SPLIT_WORDS.getValue(profile.split.coerceAtMost(4)))
        }
    }
}

/**
 * Headings for the channels in profile.bases. A base outside these six keys makes getValue throw.
 */
private val BASE_TITLES = mapOf(
    "21-45" to "Кто ведёт своих", "2-14" to "Кто задаёт направление",
    "25-51" to "Кто дерзает первым", "3-60" to "Кто обновляет",
    "27-50" to "Кто бережёт и держит правила", "6-59" to "Кто сближает людей",
)
/**
 * Headings for throat kinds. Used only when the profile has more than one throat kind.
 */
private val THROAT_TITLES = mapOf(
    "individual" to "Голос, который даёт силу",
    "tribal" to "Голос поддержки",
    "collective" to "Голос ясности",
)
private val TIME_TITLES = mapOf("future" to "Язык будущего", "past" to "Язык прошлого")
/**
 * Wording for the number of split parts. Read only after capping at 4.
 */
private val SPLIT_WORDS = mapOf(
    0 to "нет — решает окружение",
    1 to "одна часть",
    2 to "две части",
    3 to "три части",
    4 to "четыре части",
)
/**
 * Mark name to (heading, tag). The empty-string key is looked up like any other mark name.
 */
private val MARK_TITLES = mapOf(
    "type=projector" to ("Сила без обмена" to ""),
    "center=g" to ("Где я в толпе" to ""),
    "gates=many" to ("Много половин" to ""),
    "definition=single" to ("Тянет за чужим" to ""),
    "definition=split" to ("Две части — два отклика" to ""),
    "definition=multi" to ("Много разных людей" to ""),
    "part=individual" to ("Своё, особое" to ""),
    "channel=20-34" to ("Цельность снаружи" to "20-34"),
    "root=pressure" to ("Чужая гонка" to ""),
    "env=high" to ("Обстановка, открытая толпе" to ""),
    "" to ("Обстановка, закрытая от толпы" to ""))
