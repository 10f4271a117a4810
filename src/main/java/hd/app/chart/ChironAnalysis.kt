/*
 * Renders the Chiron return analysis for a cycle context, and does so only for unlocked accounts.
 * Timing and the charts of the first Saturn return and Uranus opposition are computed once per
 * context. Each section then builds a lookup key from natal or cycle data: the profiles, the
 * crosses, the node activations or the awareness arrow. It reads server texts from the map
 * returned by rememberSubject. A section shows an article when its key resolves. The role and
 * cross sections show a placeholder when it does not, and the other sections are skipped. Helpers
 * below normalize cross keys, splice the role paragraph into an article and find node activations.
 */
package hd.app.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Account
import hd.app.data.ChartView
import hd.app.data.Content
import hd.app.data.Engine
import hd.app.data.LifeCycles
import hd.app.theme.Palette
import hd.engine.Activation
import hd.engine.Arrow
import hd.engine.Chart
import hd.engine.Cross
import hd.engine.CrossAngle
import hd.engine.CycleKind
import hd.engine.Julian
import hd.engine.Planet
import hd.engine.Side

/**
 * Возврат Хирона: профиль и крест цикла против натальной карты,
 * дороги узлов по design и personality и серверные тексты к ним.
 */
@Composable
fun ChironAnalysis(ctx: CycleContext) {
    // Locked accounts get only this notice. The early return also skips the chart calculations and
    // text lookups below.
    if (!Account.unlocked) {
        Text(
            "Анализ возврата Хирона — в подписке, по карте, на которую она оформлена.",
            modifier = Modifier.padding(top = 6.dp),
            color = Palette.textMuted, fontSize = 13.sp, lineHeight = 18.sp,
        )
        return
    }
    // Keyed on ctx, so the timing and the two rare-cycle charts are recalculated only when the
    // context changes, not on every recomposition.
    val time = remember(ctx) { ChironTime.of(ctx) }
    val saturn = remember(ctx) { firstChart(ctx.natal, CycleKind.SATURN_RETURN) }
    val uranus = remember(ctx) { firstChart(ctx.natal, CycleKind.URANUS_OPPOSITION) }
    val texts = rememberSubject("cycle.chiron")
    val natalProfile = ctx.natal.profile
    val cycleProfile = ctx.cycle.profile
    val cycleTag = "${cycleProfile.personality}-${cycleProfile.design}"
    // Only the cycles that were found are joined. For example, if only Saturn resolves with
    // profile 3/5, the result is "в Сатурне 3/5" with no separator.
    val passedThrough = listOfNotNull(
        saturn?.profile?.let { "в Сатурне ${it.personality}/${it.design}" },
        uranus?.profile?.let { "в Уране ${it.personality}/${it.design}" },
    ).joinToString(", ")

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            text = buildString {
                append("Возврат ").append(time.date).append(", в ").append(time.age).append(". ")
                append("Ваш профиль ").append(natalProfile.personality).append("/").append(natalProfile.design)
                // The comma is added only when at least one earlier cycle is listed.
                if (passedThrough.isNotEmpty()) append(", ").append(passedThrough)
                append(", теперь ").append(cycleProfile.personality).append("/").append(cycleProfile.design).append(".")
            },
            modifier = Modifier.padding(bottom = 10.dp),
            color = Palette.textMuted, fontSize = 12.sp, fontWeight = FontWeight.Medium,
        )

        // Optional stage section: nothing is drawn when the map has no text for this stage.
        texts["cycle.chiron when=${time.stage} view=full"]?.let { theStage ->
            Column(modifier = Modifier.padding(bottom = 12.dp), horizontalAlignment = Alignment.Start) {
                Markup(time.fill(theStage))
            }
        }

        texts["cycle.chiron part=opening view=full"]?.let {
            JupiterArticle("cycle-chiron-opening", "Что это за цикл", time.fill(it), true)
        }

        // Статья по натальному профилю; при наличии текста по профилю Урана он вставляется как роль.
        val woundText = texts["cycle.chiron natal=${natalProfile.personality}-${natalProfile.design} suit=$cycleTag view=full"]
        // The role text can exist only when the Uranus chart was found. Its key uses the Uranus
        // profile but the same cycle tag as the natal article.
        val woundFrom = uranus?.profile?.let { texts["cycle.chiron from=${it.personality}-${it.design} suit=$cycleTag view=full"] }
        if (woundText != null) {
            JupiterArticle("cycle-chiron-article", "В какой роли вы это исполняете",
                time.fill(withRole(woundText, woundFrom)))
        } else {
            Text(
                "В какой роли вы это исполняете, сейчас пишется: текст появится здесь.",
                modifier = Modifier.padding(top = 6.dp),
                color = Palette.textMuted, fontSize = 13.sp, lineHeight = 18.sp,
            )
        }

        // Текст выбирается по паре крестов: натальный → крест цикла.
        val natalCross: Cross = ctx.natal.cross
        val cycleCross: Cross = ctx.cycle.cross
        val crossText = texts["cycle.chiron cross=${crossKey(natalCross)} to=${crossKey(cycleCross)} view=full"]
        if (crossText != null) {
            // When neither cross has a known name, the joined string is empty and ifEmpty turns it
            // into null, so the article gets no note.
            val reframe = listOfNotNull(
                crossName(natalCross)?.let { "Ваш крест: $it" },
                crossName(cycleCross)?.let { "Крест цикла: $it" },
            ).joinToString(". ").ifEmpty { null }
            JupiterArticle("cycle-chiron-cross", "Что вы теперь делаете",
                time.fill(crossText), note = reframe)
        } else {
            Text(
                "Как ваш крест исполняется через крест этого цикла, сейчас пишется: текст появится здесь.",
                modifier = Modifier.padding(top = 6.dp),
                color = Palette.textMuted, fontSize = 13.sp, lineHeight = 18.sp,
            )
        }

        // Each road draws nothing unless both node activations of that side and its text are
        // present.
        ChironRoad(ctx.cycle, Side.DESIGN, "Где это происходит", texts, time)
        ChironRoad(ctx.cycle, Side.PERSONALITY, "На что вы смотрите", texts, time)

        // Ключ по стрелке осознанности натальной карты.
        val arrow = if (ctx.natal.variables.awareness.arrow == Arrow.LEFT) "left" else "right"
        texts["cycle.chiron mind=$arrow view=full"]?.let {
            JupiterArticle("cycle-chiron-mind", "Что вы говорите людям", time.fill(it))
        }

        texts["cycle.chiron part=closing view=full"]?.let {
            JupiterArticle("cycle-chiron-closing", "Куда это ведёт", time.fill(it))
        }
    }
}

/** Название креста, если его коды есть в корпусе. */
private fun crossName(cross: Cross): String? =
    Content.cross(ChartView.crossField(cross.angle), cross.personalitySun)

/** Ключ креста: угол и первые ворота Солнца, дающие то же название креста. */
private fun crossKey(cross: Cross): String {
    val field = ChartView.crossField(cross.angle)
    // Normalizes the Sun gate to the lowest gate in 1..64 whose cross name in this field equals
    // that of the actual gate, so gates that share a name share one key. For example, if gates 5
    // and 12 give the same name and the Sun is in 12, the key ends in "-5". The actual gate is
    // used only when no gate in the range matches.
    val sun = (1..64).firstOrNull { Content.cross(field, it) == Content.cross(field, cross.personalitySun) } ?: cross.personalitySun
    // The when is used as a value, so it must cover every CrossAngle, and adding an angle would
    // stop this from compiling.
    val side = when (cross.angle) {
        CrossAngle.RIGHT -> "right"; CrossAngle.LEFT -> "left"; CrossAngle.JUXTAPOSITION -> "juxtaposition"
    }
    return "$side-$sun"
}

/**
 * Вставляет абзац роли сразу после заголовка статьи «## …».
 * Если роли нет или первая строка не заголовок — отдаёт текст как есть.
 */
private fun withRole(article: String, role: String?): String {
    val nl = article.indexOf('\n')
    val firstLine = if (nl < 0) article else article.substring(0, nl)
    if (role == null || !firstLine.startsWith("## ")) return article
    // Text after the heading is trimmed, so blank lines directly under the heading collapse into
    // the single blank line added below.
    val rest = if (nl < 0) "" else article.substring(nl + 1).trim()
    // For example, "## Title\nBody" with role "R" becomes "## Title\n\nR\n\nBody". When there is
    // no body, the result ends with the role.
    return firstLine + "\n\n" + role + (if (rest.isEmpty()) "" else "\n\n" + rest)
}

/** Карта на момент первого цикла [kind] натальной карты; null, если его нет или расчёт не удался. */
private fun firstChart(natal: Chart, kind: CycleKind): Chart? {
    // Any exception from LifeCycles.rare, an empty list and a null jd all give null. Engine.chart
    // runs outside runCatching, so its failures are not caught here.
    val jd = runCatching { LifeCycles.rare(natal, kind).firstOrNull()?.jd }.getOrNull() ?: return null
    return Engine.chart(Julian.toInstant(jd))
}

/**
 * Одна из двух дорог узла.
 *
 * Текст выбирается по линии и воротам северного узла стороны [side];
 * сноской идёт направление южный узел → северный.
 */
@Composable
private fun ChironRoad(chart: Chart, side: Side, title: String, texts: Map<String, String>, time: ChironTime) {
    // Both nodes of the same side are required, because the note shows the road from the south
    // node to the north node.
    val north = activationAt(chart, side, Planet.NORTH_NODE) ?: return
    val south = activationAt(chart, side, Planet.SOUTH_NODE) ?: return
    val sideTag = if (side == Side.DESIGN) "design" else "personality"
    // The key uses the north node's line and gate. For example, a north node at 20.3 on the design
    // side gives "cycle.chiron line=3 north=20 side=design view=full".
    val text = texts["cycle.chiron line=${north.line} north=${north.gate} side=$sideTag view=full"] ?: return
    JupiterArticle(
        "cycle-chiron-road-$sideTag",
        title,
        time.fill(text),
        note = "Дорога ${south.gate}.${south.line} → ${north.gate}.${north.line}, " +
            "акцент смещается примерно в ${time.middleYear} году.",
    )
}

/**
 * Returns the first activation matching both planet and side, or null when the chart has none.
 */
private fun activationAt(chart: Chart, side: Side, planet: Planet): Activation? =
    chart.activations.firstOrNull { it.planet == planet && it.side == side }
