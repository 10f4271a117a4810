package hd.app.data

import hd.engine.ChannelDef
import hd.engine.Chart

object CareerTexts {

    // Вводный ключ раздела, идёт последним.
    val intro = TextKey("career.intro", "part=frame")

    // Шапка списка союзников: ставится, только если они есть.
    val shadow = TextKey("career.shadow", "part=frame")

    // Путь для карты, у которой нет ни одного пути входа.
    val reflector = TextKey("career.path", "type=reflector")

    // Шапка списка запасных путей.
    val measureFrame = TextKey("career.measure", "part=frame")

    fun path(w: CareerProfile.Way): TextKey {
        val type = w.type
        val key = if (type == null) "mark=${w.mark.key} path=${w.path.key}"
        else "path=${w.path.key} type=$type"
        return TextKey("career.path", key)
    }

    // Ключ причины есть, только если у пути задана причина.
    fun reason(w: CareerProfile.Way): TextKey? =
        w.reason?.let { TextKey("career.reason", "code=$it path=${w.path.key}") }

    fun growth(c: CareerProfile): TextKey =
        TextKey("career.growth", "state=${c.growth.key}")

    fun authority(chart: Chart): TextKey =
        TextKey("career.authority", "authority=${authorityKey(chart.authority)}")

    fun wa(ch: ChannelDef): TextKey = TextKey("career.wa", "channel=${ch.key}")

    fun mark(facets: String): TextKey = TextKey("career.mark", facets)

    fun ally(f: GroupProfile.Field): TextKey =
        TextKey("career.ally", "channel=${f.key} state=${f.state}")

    // Основные пути: сильные, а если их нет — возможные.
    fun main(c: CareerProfile): List<CareerProfile.Way> =
        c.ways.filter { it.mark == CareerProfile.Mark.STRONG }
            .ifEmpty { c.ways.filter { it.mark == CareerProfile.Mark.MAYBE } }

    fun measure(w: CareerProfile.Way): TextKey =
        TextKey("career.measure", "path=${w.path.key}")

    // Запасные пути — все, что не попали в основные.
    fun measures(c: CareerProfile): List<CareerProfile.Way> = c.ways - main(c).toSet()

    fun convey(c: CareerProfile): TextKey =
        TextKey("career.convey", "type=${c.group.typeKey}")

    // Все ключи раздела в порядке показа: сначала основные пути, затем
    // запасные, рост, каналы, отметки, союзники, авторитет и вводный ключ.
    fun career(c: CareerProfile): List<TextKey> = buildList {
        if (c.ways.isEmpty()) add(reflector)
        else (main(c) + (c.ways - main(c).toSet())).forEach { w ->
            add(path(w))
            reason(w)?.let(::add)
        }
        add(measureFrame)
        measures(c).forEach { w -> add(measure(w)) }
        add(growth(c))
        c.waChannels.forEach { add(wa(it)) }
        c.marks.forEach { add(mark(it)) }
        if (c.allies.isNotEmpty()) {
            add(shadow)
            c.allies.forEach { add(ally(it)) }
        }
        add(authority(c.chart))
        add(convey(c))
        add(intro)
    }

    // Ключи раздела для карты, без повторов.
    fun all(chart: Chart): List<TextKey> = career(CareerProfile.of(chart)).distinct()
}
