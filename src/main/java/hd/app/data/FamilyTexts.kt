package hd.app.data

import hd.engine.Center
import hd.engine.Chart

/**
 * Сборка ключей для экрана «Семья и природа связи»:
 * [GroupProfile] — то, что от карты, а этот объект складывает ответ в абзацы.
 */
object FamilyTexts {

    /** Рамка — стоит всегда. */
    val intro = TextKey("family.intro", "part=frame")

    /** Места в группе нет — один общий ключ вместо полей. */
    val fieldNone = TextKey("family.field", "all=none")

    /** Центров вне группы нет. */
    val outsideNone = TextKey("family.outside", "part=none")

    /** Рамка «за спиною». */
    val blame = TextKey("family.blame", "part=frame")

    /** Рамка «вне мира». */
    val outsideFrame = TextKey("family.outside", "part=frame")

    /** Рамка «принятое». */
    val inheritedFrame = TextKey("family.inherited", "part=frame")

    /** Центры вне группы без солнечного сплетения. */
    fun doorway(p: GroupProfile): List<Center> = p.outside - Center.SOLAR_PLEXUS

    /** Сводка: класс места и тип группы. */
    fun place(p: GroupProfile) =
        TextKey("family.place", "class=${p.place.key} type=${p.typeGroup.key}")

    /** Чем группа для типа. */
    fun aura(p: GroupProfile) = TextKey("family.aura", "type=${p.typeKey}")

    /** Облик места или кусок быта — по state поля. */
    fun field(p: GroupProfile, f: GroupProfile.Field) = fieldKey("family.field", p, f)

    /**
     * The center key comes from MoneyProfile, so both screens name centers alike.
     */
    fun outside(c: Center) = TextKey("family.outside", "center=${MoneyProfile.centerKey(c)}")

    /** Эмоциональный центр — определён или открыт. */
    fun emotions(p: GroupProfile) =
        TextKey("family.emotions", "state=${if (p.emotional) "defined" else "open"}")

    /**
     * Authority is read from the chart itself, not from the profile.
     */
    fun authority(chart: Chart) =
        TextKey("family.authority", "authority=${authorityKey(chart.authority)}")

    /** Принятое — на канал, не на центр. */
    fun inherited(f: GroupProfile.Field) = TextKey("family.inherited", "channel=${f.key}")

    /** Ответ на волну — только у эмоционально определённых. */
    fun waves(p: GroupProfile): List<TextKey> {
        // Non-emotional charts add no wave keys at all.
        if (!p.emotional) return emptyList()
        val out = mutableListOf<TextKey>()
        p.waves.forEach { out += TextKey("family.wave", "kind=$it") }
        // An emotional chart always gets a throat key, even with no waves.
        out += TextKey("family.wave", "throat=${if (p.waveToThroat) "yes" else "no"}")
        p.waveSide?.let { out += TextKey("family.wave", "side=$it") }
        return out
    }

    fun convey(p: GroupProfile) = TextKey("family.convey", "type=${p.typeKey}")

    /** Полный набор ключей по группе. */
    fun family(p: GroupProfile): List<TextKey> {
        val out = mutableListOf<TextKey>()

        out += place(p)
        out += aura(p)

        // With no place, one shared key replaces every field and the inherited section is skipped.
        if (p.place == GroupProfile.Place.NONE) {
            out += fieldNone
        } else {
            p.fields.forEach { out += field(p, it) }
            // Поля в состоянии «none» идут отдельным разделом с двумя рамками.
            val open = p.fields.filter { it.state == "none" }
            if (open.isNotEmpty()) {
                out += blame
                out += inheritedFrame
                open.forEach { out += inherited(it) }
            }
        }

        // Вне группы: пусто — своя фраза, иначе рамка и по фразе на центр.
        val border = doorway(p)
        // If only the solar plexus is outside, the border is empty and neither branch runs, so no
        // outside key is added.
        when {
            p.outside.isEmpty() -> out += outsideNone
            border.isNotEmpty() -> {
                out += outsideFrame
                border.forEach { out += outside(it) }
            }
        }

        out += emotions(p)
        out += waves(p)
        out += authority(p.chart)
        out += convey(p)
        out += intro

        return out
    }

    /**
     * family() keeps duplicates, so they are dropped only here.
     */
    fun all(chart: Chart) = family(GroupProfile.of(chart)).distinct()
}
