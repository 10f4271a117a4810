/*
 * Builds the Variables tab of a chart screen in Compose. It shows a heading with the family name
 * and the four arrows and a shared intro, then either a preview with a subscription card or a set
 * of foldable sections. Texts come from rememberSubject(...).get(...) using string keys built from
 * the family code, arrow subjects, chart type, authority and profile lines; any text may be null,
 * and a missing text hides or replaces its part. VariablesTab builds the arrow list and one
 * MutableState holding the key of the open section, and passes both to DecisionLink, ReflectorLink
 * and ProfileLink. Each section goes through sectionHead, then a Chevron header, then an Unfold
 * body, all reading the same TocHead.
 */
package hd.app.chart

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Account
import hd.app.data.DreamLayers
import hd.app.data.Purchases
import hd.app.data.SavedChart
import hd.app.data.authorityKey
import hd.app.data.strategyTitle
import hd.app.theme.Palette
import hd.engine.Authority
import hd.engine.Chart
import hd.engine.HdType
import hd.engine.family

/**
 * Shared by DecisionLink, ReflectorLink and the offer, so the decision section has one title in
 * every view.
 */
private const val DECISION_TITLE = "Переменные и ваше решение"

/**
 * Вкладка «Переменные»: заголовок семейства, четыре стрелки и общее вступление.
 * Для неоткрытой карты — вступление к сочетанию и предложение; для открытой —
 * разделы по стрелкам, сочетание, решение и профиль.
 */
@Composable
fun VariablesTab(chart: Chart, saved: SavedChart? = null) {
    val v = chart.variables
    val family = v.family.toString()
    // Turns the family name into a key; for example, "Abc Def" becomes "abc-def". The key names
    // the subjects to load and keys the saved open section, and later code splits it at '-' into
    // brain and mind halves.
    val familyKeyed = family.lowercase().replace(' ', '-')
    // General intro for all families. When it is null, the tab shows only the heading, the arrow
    // line and a placeholder.
    val intro = rememberSubject("variable.all").get("variable.all part=intro view=full")

    // Четыре стрелки по порядку: мозг, среда, ум, взгляд.
    val arrows = listOf(
        System("brain", "Мозг", v.determination.arrow, "активный",
            "пассивный"),
        System("environment", "Среда", v.environment.arrow, "наблюдаемый",
            "наблюдатель"),
        System("mind", "Ум", v.awareness.arrow, "активный",
            "восприимчивый"),
        System("view", "Взгляд", v.perspective.arrow, "сфокусированный",
            "периферийный"),
    )

    // Полный текст сочетания — для раздела «Ваше сочетание».
    val synthesis = rememberSubject("variable.$familyKeyed").get(
        "variable.$familyKeyed part=full view=full")

    // Ключ открытого раздела; сбрасывается при смене сочетания.
    val open = rememberSaveable(familyKeyed) { mutableStateOf<String?>(null) }
    // The same flag gates the locked branch below and is checked again inside each section body.
    val unlocked = Account.unlocked

    val synthIntro = rememberSubject("variable.$familyKeyed").get(
        "variable.$familyKeyed part=intro view=full")

    if (unlocked) TocAlwaysShown()

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            "Переменные $family",
            color = Palette.text,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            arrows.joinToString(" · ") { "${it.title.lowercase()} ${it.word}" },
            color = Palette.textMuted,
            fontSize = 13.sp,
        )
        // Returning from the Column here means that, without the intro, nobody sees the arrow
        // sections, the decision or profile sections, or the offer, whether the chart is unlocked
        // or not.
        if (intro == null) {
            Text(
                "Описание скоро появится.",
                modifier = Modifier.padding(top = 8.dp),
                color = Palette.textMuted,
                fontSize = 13.sp,
            )
            return@Column
        }
        Column(Modifier.padding(top = 8.dp, bottom = 6.dp)) {
            Markup(intro)
        }

        // On a locked chart, the synthesis intro appears only if it exists, and this branch always
        // returns before any foldable section is drawn.
        if (!unlocked) {
            // Карта не открыта: вступление к сочетанию и предложение.
            synthIntro?.let {
                HorizontalDivider(color = Palette.outline)
                Heading("Ваше сочетание · $family")
                Markup(it)
            }
            // A subscriber whose current chart is still locked gets a short note instead of the
            // offer.
            if (Purchases.subscribed) {
                Text(
                    "Разделы о ваших переменных открываются на вашей карте.",
                    modifier = Modifier.padding(top = 6.dp),
                    color = Palette.textMuted,
                    fontSize = 13.sp,
                )
                return@Column
            }
            // The remaining case is neither unlocked nor subscribed, so the section preview and
            // the subscribe card are shown.
            VariablesOffer(chart, family, arrows, saved)
            return@Column
        }

        HorizontalDivider(color = Palette.outline)

        // По каждой стрелке — раскрывающийся раздел: общее описание, затем текст о вашей стрелке.
        for (a in arrows) {
            // The general text is looked up by the arrow key and the personal text by the arrow
            // subject; either may be null.
            val desc = rememberSubject("variable.${a.key}").get("variable.${a.key} part=about view=full")
            val mine = rememberSubject("variable.${a.subject}").get(
                "variable.${a.subject} part=full view=full")
            val arrowTitle = "${a.title} — ${a.word}"
            // Every arrow writes its own key into the shared open state, so opening one arrow
            // closes any other open section, including the decision and profile sections.
            val arrowHead = sectionHead(a.key, arrowTitle, open)
            Chevron(arrowTitle, arrowHead)
            Unfold(arrowHead) {
                // The body falls back to the subscribers prompt only when both texts are missing;
                // one text alone is enough to fill it.
                if (unlocked && (desc != null || mine != null)) {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        if (desc != null) Markup(desc)
                        if (mine != null) {
                            // The sub-heading is built from the arrow's yours word, its title in
                            // lower case and its word.
                            Text(
                                "${a.yours} ${a.title.lowercase()} — ${a.word}",
                                modifier = Modifier.padding(top = 6.dp),
                                color = Palette.text,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Markup(mine)
                        }
                    }
                } else {
                    ForSubscribers("Раздел «$arrowTitle»")
                }
            }
        }

        // Раздел о сочетании всех четырёх стрелок.
        val synthHead = sectionHead("synthesis", "Ваше сочетание · $family", open)
        Chevron("Ваше сочетание · $family", synthHead)
        Unfold(synthHead) {
            // The synthesis body falls back to the prompt when its full text is null.
            if (unlocked && synthesis != null) Markup(synthesis)
            else ForSubscribers("Раздел «Ваше сочетание»")
        }

        // Стратегия и авторитет в связке со стрелками.
        DecisionLink(chart, familyKeyed, arrows, open)

        // Unlike DecisionLink, the head is built here and passed in, and ProfileLink always draws
        // its header, so the profile section appears even when all its texts are missing.
        ProfileLink(chart, familyKeyed, arrows, sectionHead("profile", "Переменные и ваш профиль · ${chart.profile}", open))
    }
}

/** Раздел о решении: стратегия по типу и авторитет вместе со стрелками. */
@Composable
private fun DecisionLink(chart: Chart, familyKeyed: String, arrows: List<System>, open: MutableState<String?>) {
    // У рефлектора свой текст: variable.reflector по коду сочетания.
    if (chart.type == HdType.REFLECTOR) {
        // Reflectors skip the type and authority lookups; ReflectorLink draws a section with the
        // same key and title.
        ReflectorLink(familyKeyed, arrows, open)
        return
    }
    // For example, "abc-def" gives brain "abc" and mind "def". With no '-', both halves equal the
    // whole key, because substringBefore and substringAfter return the input when the delimiter is
    // missing.
    val brain = familyKeyed.substringBefore('-')
    val mind = familyKeyed.substringAfter('-')
    val typeKey = DreamLayers.typeKey(chart.type)
    val authorityKey = authorityKey(chart.authority)
    // Strategy text depends on the brain half and the type key; the authority text below depends
    // on the mind half and the authority key.
    val strategyText = rememberSubject("variable.strategy-$brain").get(
        "variable.strategy-$brain type=$typeKey view=full")
    val authorityText = rememberSubject("variable.authority-$mind").get(
        "variable.authority-$mind authority=$authorityKey view=full")
    // No header, body or divider is drawn when the chart is locked or both texts are missing, so
    // the section disappears entirely.
    if (!Account.unlocked || (strategyText == null && authorityText == null)) return
    // These indexes rely on the order built in VariablesTab (brain, environment, mind, view); a
    // list shorter than four throws.
    val brainArrow = arrows[0]
    val environmentArrow = arrows[1]
    val awarenessArrow = arrows[2]
    val viewArrow = arrows[3]
    val head = sectionHead("decision", DECISION_TITLE, open)
    Chevron(DECISION_TITLE, head)
    Unfold(head) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            strategyText?.let {
                // Strategy is paired with the brain and environment arrows; authority, below, is
                // paired with the mind and view arrows.
                Heading("Стратегия: ${strategyTitle(chart.type)} · мозг ${brainArrow.word} · ${environmentArrow.word}")
                Markup(it)
            }
            authorityText?.let {
                Heading("Авторитет: ${authorityWord(chart.authority)} · ум ${awarenessArrow.word} · взгляд ${viewArrow.word}")
                Markup(it)
            }
        }
    }
}

/** Раздел о решении для рефлектора: стратегия и авторитет одним текстом по коду сочетания. */
@Composable
private fun ReflectorLink(familyKeyed: String, arrows: List<System>, open: MutableState<String?>) {
    // A single reflector subject, with the text picked by the whole family code rather than by its
    // halves.
    val text = rememberSubject("variable.reflector").get("variable.reflector code=$familyKeyed view=full")
    // As in DecisionLink, a locked chart or a missing text removes the section entirely.
    if (!Account.unlocked || text == null) return
    // Uses the same key and title as DecisionLink, so both variants occupy one slot in the shared
    // open state.
    val head = sectionHead("decision", DECISION_TITLE, open)
    Chevron(DECISION_TITLE, head)
    Unfold(head) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The heading lists all four arrows because this one text covers both strategy and
            // authority.
            Heading("Стратегия и авторитет: ждать лунный цикл · " +
                arrows.joinToString(" · ") { "${it.title.lowercase()} ${it.word}" })
            Markup(text)
        }
    }
}

/** Предложение для неоткрытой карты: что откроется по разделам, и карточка подписки. */
@Composable
private fun VariablesOffer(
    chart: Chart,
    family: String,
    arrows: List<System>,
    saved: SavedChart?,
) {
    // Same fixed arrow order as in DecisionLink.
    val brainArrow = arrows[0]
    val environmentArrow = arrows[1]
    val awarenessArrow = arrows[2]
    val viewArrow = arrows[3]
    val profile = chart.profile
    Column(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Text(
            "Что откроется по вашей карте",
            fontSize = 18.sp, fontWeight = FontWeight.Bold, lineHeight = 24.sp,
        )
        // Each Section previews what the matching unlocked section covers, filled in with this
        // chart's arrow words, type and profile.
        Section("Ваши четыре стрелки", "Мозг ${brainArrow.word}, ${environmentArrow.word}, ум ${awarenessArrow.word}, " +
            "взгляд ${viewArrow.word}: как каждая работает именно у вас, что вы в себе зря " +
            "исправляете и что получают люди рядом.")
        Section("Ваше сочетание · $family", "Как четыре стрелки живут вместе: " +
            "что вы принимаете за себя, откуда у вас сила, что меняется с годами.")
        // Reflectors get the lunar-cycle wording; other types get the strategy title and the
        // authority phrase.
        Section(DECISION_TITLE, if (chart.type == HdType.REFLECTOR)
                "Как ваши стрелки живут с ожиданием лунного цикла: что меняется за месяц " +
                    "и как отличить свою ясность."
            else "Как ваше тело живёт со стратегией «${strategyTitle(chart.type)}» " +
                "и что делает ваш ум, пока решает ${authorityPhrase(chart.authority)}.")
        // The design line is described as acting in the body and the personality line as
        // self-image, matching the "В теле" and "В уме" headings in ProfileLink.
        Section("Переменные и ваш профиль · $profile", "Как вы действуете в теле — " +
            "${profile.design}-я линия, кем себя считаете — ${profile.personality}-я, " +
            "и как с такими стрелками вы входите в отношения с людьми.")
        // The saved chart is passed on as is and may be null.
        SubscribeCard(saved)
    }
}

/**
 * Gives the full phrase for the offer text. SELF and EGO become "авторитет" plus a word; every
 * other value puts the adjective first, so EMOTIONAL gives "эмоциональный авторитет".
 */
private fun authorityPhrase(a: Authority) = when (a) {
    Authority.SELF -> "авторитет самости"
    Authority.EGO -> "авторитет эго"
    else -> authorityWord(a) + " авторитет"
}

/**
 * With no else branch, this when must cover every Authority value, so adding a value stops the
 * file from compiling until a word is added here.
 */
private fun authorityWord(a: Authority) = when (a) {
    Authority.SELF -> "самости"
    Authority.EGO -> "эго"
    Authority.EMOTIONAL -> "эмоциональный"
    Authority.SACRAL -> "сакральный"
    Authority.SPLENIC -> "селезёночный"
    Authority.MENTAL -> "ментальный"
    Authority.LUNAR -> "лунный"
}

/** Шапка раздела: при оглавлении — его заголовок с якорем [key], иначе — раскрывающийся
 *  раздел, ключ открытого раздела хранится в [openKey]. */
@Composable
fun sectionHead(key: String, title: String, openKey: MutableState<String?>): TocHead {
    // openKey holds only one key, so opening a section closes the one that was open before. The
    // toggle lambda is remembered per openKey, isOpen and key, so it is rebuilt whenever the open
    // state changes.
    val toc = LocalToc.current
    // When a table of contents is present, the fold state in [openKey] is ignored and the TOC
    // heading is returned instead.
    if (toc != null) return tocHead(key, title)
    val foldsOpen = LocalFoldsOpen.current
    // When LocalFoldsOpen is set, every section counts as open. A tap then clears [openKey], and
    // the section stays open.
    val isOpen = foldsOpen || openKey.value == key
    // Нажатие на открытый раздел закрывает его.
    return TocHead(key, false, isOpen, remember(openKey, isOpen, key) {
        { openKey.value = if (isOpen) null else key }
    }, Modifier, null)
}

/** Раздел «Переменные и ваш профиль»: линии дизайна и личности и отношения с людьми. */
@Composable
private fun ProfileLink(chart: Chart, familyKeyed: String, arrows: List<System>, head: TocHead) {
    val profile = chart.profile
    // For example, "abc-def" gives brain "abc", mind "def" and peopleKey "cf"; each half must be
    // non-empty for last().
    val brain = familyKeyed.substringBefore('-')
    val mind = familyKeyed.substringAfter('-')
    // Ключ отношений — последние буквы обеих половин сочетания.
    val peopleKey = "${brain.last()}${mind.last()}"
    // The intro is shown to anyone who opens the section, above either the texts or the prompt.
    val intro = rememberSubject("variable.profile").get("variable.profile part=intro view=full")
    // The body text uses the brain half with the design line; the mind text uses the mind half
    // with the personality line.
    val bodyText = rememberSubject("variable.design-$brain").get(
        "variable.design-$brain line=${profile.design} view=full")
    val mindText = rememberSubject("variable.personality-$mind").get(
        "variable.personality-$mind line=${profile.personality} view=full")
    // Personality comes first here; for example, design 3 and personality 5 give "5-3".
    val traitKey = "${profile.personality}-${profile.design}"
    val relations = rememberSubject("variable.people-$peopleKey").get(
        "variable.people-$peopleKey profile=$traitKey view=full")
    // Despite the name, this holds the unlocked flag, the same one VariablesTab checks.
    val subscribed = Account.unlocked
    val brainArrow = arrows[0]
    val environmentArrow = arrows[1]
    val awarenessArrow = arrows[2]
    val viewArrow = arrows[3]
    Chevron("Переменные и ваш профиль · $profile", head)
    Unfold(head) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (intro != null) Markup(intro)
            // The people text is shown only alongside at least one line text; on its own it does
            // not replace the prompt.
            if (subscribed && (bodyText != null || mindText != null)) {
                if (bodyText != null) {
                    Heading("В теле: ${profile.design}-я линия · мозг ${brainArrow.word} · ${environmentArrow.word}")
                    Markup(bodyText)
                }
                if (mindText != null) {
                    Heading("В уме: ${profile.personality}-я линия · ум ${awarenessArrow.word} · взгляд ${viewArrow.word}")
                    Markup(mindText)
                }
                relations?.let {
                    Heading("С людьми: профиль $profile · ${environmentArrow.word} · взгляд ${viewArrow.word}")
                    Markup(it)
                }
            } else {
                ForSubscribers("Раздел «Переменные и ваш профиль»")
            }
        }
    }
}

/** Жирный подзаголовок внутри развёрнутого раздела. */
@Composable
private fun Heading(s: String) {
    // Same style as the per-arrow sub-heading in VariablesTab.
    Text(s, modifier = Modifier.padding(top = 6.dp), color = Palette.text,
        fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
}

/** Шапка раздела: заголовок и шеврон, нажатие раскрывает или закрывает раздел. */
@Composable
private fun Chevron(s: String, head: TocHead) {
    // The row starts from head.anchor and is clickable across its full width, and a tap runs
    // head.toggle.
    Row(head.anchor.fillMaxWidth().clickable(onClick = head.toggle)
        .padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // The title takes the remaining width and turns bold while the section is open.
        TocTitle(s, head.shape, head.open, 15.sp,
            if (head.open) FontWeight.Bold else FontWeight.SemiBold, Modifier.weight(1f))
        // The arrow points up when the section is open and down when it is closed, and it has no
        // content description.
        Icon(if (head.open) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
            null, Modifier.size(20.dp), Palette.textMuted)
    }
}

/** Раскрывающееся тело раздела с разделителем снизу. */
@Composable
private fun Unfold(head: TocHead, content: @Composable () -> Unit) {
    // The body expands in 200 ms and collapses in 160 ms, and it stays composed only while visible
    // or animating out.
    AnimatedVisibility(visible = head.open,
        enter = expandVertically(tween(200)), exit = shrinkVertically(tween(160))) {
        Column(Modifier.padding(start = 4.dp, end = 4.dp, bottom = 14.dp)) { TocBody(head, content) }
    }
    // The divider sits outside AnimatedVisibility, so it stays between sections even when they are
    // collapsed.
    HorizontalDivider(color = Palette.outline)
}
