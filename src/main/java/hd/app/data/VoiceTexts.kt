package hd.app.data

/**
 * Textes « Les voix » (mind.voice).
 */
object VoiceTexts {
    /**
     * Shares mind.intro with sky; only the part parameter tells them apart.
     */
    val intro = TextKey("mind.intro", "part=voices")
    /** L'intro des absentes, toujours émise. */
    val absentIntro = TextKey("mind.voice", "part=absent")

    /** Texte générique d'un visage possédé. */
    fun main(v: Voices) = TextKey("mind.voice", "face=${v.main}")

    /** Texte générique de porte. */
    fun gate(v: Voices) = TextKey("mind.voice", "gate=${v.gate}")

    /** Texte générique de ligne. */
    fun line(v: Voices) = TextKey("mind.voice", "line=${v.line}")

    /** Texte générique de centre, défini ou ouvert. */
    fun center(v: Voices) =
        TextKey("mind.voice", "center=${if (v.defined) "defined" else "open"}")

    /** Le visage de la Terre personnalité. */
    fun counter(v: Voices) = TextKey("mind.voice", "counter=${v.counter}")

    /** Un autre visage possédé : modulateur. */
    fun other(face: Int) = TextKey("mind.voice", "other=$face")

    /** Un visage jamais possédé. */
    fun absent(face: Int) = TextKey("mind.voice", "absent=$face")

    /** L'autorité, comme voix qui décide. */
    fun authority(v: Voices) = TextKey("mind.voice", "authority=${authorityKey(v.authority)}")

    /**
     * Same face parameter as main, narrowed by the chart type.
     */
    fun move(v: Voices) = TextKey("mind.voice", "face=${v.main} type=${DreamLayers.typeKey(v.type)}")
    fun check(v: Voices) = TextKey("mind.voice", "part=check type=${DreamLayers.typeKey(v.type)}")

    /** Le visage du swipe Ciel. */
    fun sky(face: Int) = TextKey("mind.intro", "face=$face part=sky")

    /** Le mot‑rôle au-dessus de la voix (mind.voice part=sky role=…). */
    fun skyRole(role: String) = TextKey("mind.voice", "part=sky role=$role")

    /**
     * Reading order: intro, Sun face, gate, line, center, Earth face, other faces, the absent
     * intro even when no face is absent, then move, authority, check.
     */
    fun all(v: Voices): List<TextKey> =
        listOf(intro, main(v), gate(v), line(v), center(v), counter(v)) +
            v.others.map { other(it) } + absentIntro + v.absent.map { absent(it) } +
            move(v) + authority(v) + check(v)
}
