/*
 * Turns the engine's enum values and channel definitions into Russian display strings for output.
 * There is one overloaded `of` function per type, so the label is chosen by the static type of the
 * argument. Each enum overload is a `when` expression with no `else` branch, so adding a constant
 * to any of these enums stops compilation until a label is added here. The ChannelDef overload
 * reuses the Circuit, CircuitGroup and Stream overloads to build a single bracketed line. The
 * object holds no state.
 */
package hd.engine

/** Русские названия для вывода. */
object Names {

    /**
     * Some strings repeat across overloads: SACRAL reads "Сакральный" here and in the Authority
     * overload, so the text alone does not show which enum produced it.
     */
    fun of(c: Center): String = when (c) {
        Center.HEAD -> "Головной"; Center.AJNA -> "Аджна"; Center.THROAT -> "Горловой"
        Center.G -> "Джи"; Center.HEART -> "Сердечный"; Center.SPLEEN -> "Селезёночный"
        Center.SOLAR_PLEXUS -> "Солнечное сплетение"; Center.SACRAL -> "Сакральный"; Center.ROOT -> "Корневой"
    }

    /**
     * Most labels are genitive forms, which read correctly after "контур" in the ChannelDef line.
     * INTEGRATION stays nominative.
     */
    fun of(c: Circuit): String = when (c) {
        Circuit.KNOWING -> "Знания"; Circuit.CENTERING -> "Центрирования"
        Circuit.INTEGRATION -> "Интеграция"; Circuit.UNDERSTANDING -> "Понимания"
        Circuit.SENSING -> "Ощущения"; Circuit.EGO -> "Эго"; Circuit.DEFENSE -> "Защиты"
    }

    fun of(g: CircuitGroup): String = when (g) {
        CircuitGroup.INDIVIDUAL -> "Индивидуальный"
        CircuitGroup.COLLECTIVE -> "Коллективный"
        CircuitGroup.TRIBAL -> "Племенной"
    }

    /**
     * These labels also follow a word in the ChannelDef line ("поток"), so most are genitive.
     * TASTE gives the nominative "Вкус".
     */
    fun of(s: Stream): String = when (s) {
        Stream.AWARENESS -> "Осознания"; Stream.INTUITION -> "Интуиции"; Stream.TASTE -> "Вкус"
        Stream.UNDERSTANDING -> "Понимания"; Stream.SENSING -> "Ощущения"; Stream.COMPREHENSION -> "Осмысления"
        Stream.SENSITIVITY -> "Чувствительности"; Stream.CAPITALISM -> "Капитализма"
    }

    fun of(q: Quarter): String = when (q) {
        Quarter.INITIATION -> "Инициация"; Quarter.CIVILIZATION -> "Цивилизация"
        Quarter.DUALITY -> "Дуальность"; Quarter.MUTATION -> "Мутация"
    }

    fun of(t: HdType): String = when (t) {
        HdType.MANIFESTOR -> "Манифестор"; HdType.GENERATOR -> "Генератор"
        HdType.MANIFESTING_GENERATOR -> "Манифестирующий генератор"
        HdType.PROJECTOR -> "Проектор"; HdType.REFLECTOR -> "Рефлектор"
    }

    fun of(a: DreamArea): String = when (a) {
        DreamArea.LIGHT_FIELD -> "Поле Света"; DreamArea.EARTH_PLANE -> "Земной план"
        DreamArea.DEMON_REALM -> "Царство Демонов"
    }

    /** Тип сна (четыре типа). */
    fun of(t: DreamType): String = when (t) {
        // Unlike HdType, DreamType has no MANIFESTING_GENERATOR branch. The four shared constants
        // get the same labels as in the HdType overload.
        DreamType.MANIFESTOR -> "Манифестор"; DreamType.GENERATOR -> "Генератор"
        DreamType.PROJECTOR -> "Проектор"; DreamType.REFLECTOR -> "Рефлектор"
    }

    fun of(a: Authority): String = when (a) {
        Authority.EMOTIONAL -> "Эмоциональный"; Authority.SACRAL -> "Сакральный"
        Authority.SPLENIC -> "Селезёночный"; Authority.EGO -> "Эго"
        Authority.SELF -> "Джи (Самости)"; Authority.MENTAL -> "Ментальный (нет внутреннего)"
        Authority.LUNAR -> "Лунный"
    }

    /**
     * Produces the key, two spaces, then a bracket holding the circuit label, the label of that
     * circuit's group, and the stream label when there is one. For example, a channel whose
     * circuit is EGO, whose circuit group is TRIBAL and whose stream is null yields the key
     * followed by "  [контур Эго, Племенной]".
     */
    fun of(ch: ChannelDef): String {
        val sb = StringBuilder()
        sb.append(ch.key).append("  [контур ").append(of(ch.circuit))
        // The group comes from the channel's circuit, not from the channel itself, so a channel
        // cannot show a group that differs from its circuit's.
        sb.append(", ").append(of(ch.circuit.group))
        // A null stream appends nothing, not even the comma, so the bracket closes right after the
        // group.
        ch.stream?.let { sb.append(", поток ").append(of(it)) }
        sb.append("]")
        return sb.toString()
    }

    // --- тексты сопоставления/отношений (только вывод) ---

    fun of(k: ConnectionKind): String = when (k) {
        ConnectionKind.COMPANIONSHIP -> "компаньонство"
        ConnectionKind.COMPROMISE -> "компромисс"
        ConnectionKind.DOMINANCE -> "доминирование"
        ConnectionKind.ELECTROMAGNETIC -> "электромагнит"
    }

    fun of(t: ConnectionTheme): String = when (t) {
        ConnectionTheme.NOWHERE_TO_RUN -> "некуда идти"
        ConnectionTheme.HAVE_SOME_FUN -> "повеселимся"
        ConnectionTheme.WORK_TO_DO -> "есть над чем работать"
        ConnectionTheme.BETTER_TO_BE_FREE -> "лучше быть свободным"
        ConnectionTheme.NOT_A_RELATIONSHIP -> "уже не отношения"
    }

    /** Название типа связи в циклах. */
    fun of(k: CycleConnectionKind): String = when (k) {
        CycleConnectionKind.NATAL -> "натальные"
        CycleConnectionKind.COMPROMISE -> "компромисс"
        CycleConnectionKind.EDUCATIONAL -> "обучающие"
        CycleConnectionKind.PERSONAL_CONNECTION -> "личная связь"
    }

    /** Название цикла/круга. */
    fun of(k: CycleKind): String = when (k) {
        CycleKind.LUNAR_RETURN -> "лунное возвращение"
        CycleKind.SOLAR_RETURN -> "солнечное возвращение"
        CycleKind.JUPITER_RETURN -> "возвращение Юпитера"
        CycleKind.SATURN_RETURN -> "возвращение Сатурна"
        CycleKind.URANUS_OPPOSITION -> "оппозиция Урана"
        CycleKind.CHIRON_RETURN -> "возвращение Хирона"
    }

    fun of(k: NodePairKind): String = when (k) {
        NodePairKind.MAIN -> "Основной узел"
        NodePairKind.CONNECTING -> "Узел связи"
    }

    fun of(s: CenterState): String = when (s) {
        CenterState.DEFINED -> "определён"
        CenterState.UNDEFINED -> "не определён"
        CenterState.COMPLETELY_OPEN -> "полностью открыт"
    }

    /**
     * splitName passes DefinitionKind.of(n) to `of`, so its output text comes from here.
     */
    fun of(k: DefinitionKind): String = when (k) {
        DefinitionKind.NONE -> "нет определения"
        DefinitionKind.SINGLE -> "единичная определённость"
        DefinitionKind.SPLIT -> "разрыв"
        DefinitionKind.TRIPLE -> "тройная определённость"
        DefinitionKind.QUADRUPLE -> "четверная определённость"
    }

    fun of(k: GapKind): String = when (k) {
        GapKind.NARROW -> "узкий"
        GapKind.WIDE -> "широкий"
        GapKind.OTHER -> "иной"
    }

    fun of(k: FixingKind): String = when (k) {
        FixingKind.EXALTATION -> "экзальтация"
        FixingKind.DETRIMENT -> "падение"
    }

    fun of(s: FixingSource): String = when (s) {
        FixingSource.DIRECT -> "прямо"
        FixingSource.SAME_GATE -> "те же ворота"
        FixingSource.HARMONIC -> "гармоничные ворота"
    }

    /**
     * Both lunar nodes and CHIRON are listed as planets, so each gets its own label in this
     * overload.
     */
    fun of(p: Planet): String = when (p) {
        Planet.SUN -> "Солнце"; Planet.EARTH -> "Земля"; Planet.MOON -> "Луна"
        Planet.NORTH_NODE -> "Северный узел"; Planet.SOUTH_NODE -> "Южный узел"
        Planet.MERCURY -> "Меркурий"; Planet.VENUS -> "Венера"; Planet.MARS -> "Марс"
        Planet.JUPITER -> "Юпитер"; Planet.SATURN -> "Сатурн"; Planet.URANUS -> "Уран"
        Planet.NEPTUNE -> "Нептун"; Planet.PLUTO -> "Плутон"
        Planet.CHIRON -> "Хирон"
    }

    /** Название вида определённости для числа n. */
    fun splitName(n: Int): String = of(DefinitionKind.of(n))

    /** Роль ворот в пенте; для ворот вне пенты — IllegalStateException. */
    fun pentaRole(gate: Int): String = when (gate) {
        // Only twelve gate numbers are accepted: 1, 2, 5, 29, 31, 33, 46, 7, 8, 13, 14 and 15.
        // Because every value is distinct, branch order does not matter. For example,
        // pentaRole(29) returns "Мир", while pentaRole(3) reaches `else` and throws
        // IllegalStateException with the gate number in the message. Callers must therefore limit
        // input to these gates or catch the exception.
        1 -> "Настоящее"
        2 -> "Материальное"
        5 -> "Дом"
        29 -> "Мир"
        31 -> "Дисциплина"
        33 -> "Традиция"
        46 -> "Открытие"
        7 -> "Будущее"
        8 -> "Демонстрация"
        13 -> "Прошлое"
        14 -> "Требования"
        15 -> "Внутренний поток"
        else -> throw IllegalStateException("ворота $gate не входят в пенту")
    }
}
