/*
 * Derives chart values from a Definition and from activations. Type and authority are priority
 * chains over the defined centers. Profile and cross are built from the personality and design Sun
 * activations. Variables look up specific planets on each side and read the tone of each pair's
 * first planet. Invalid input, such as a missing activation, an out-of-range tone or a profile
 * without an angle, throws instead of returning a default.
 */
package hd.engine

/**
 * Всё, что считается из активаций и определения, а не берётся таблицей: тип, авторитет, профиль,
 * крест, переменные.
 */
object Derived {

    /**
     * Reflector is checked first, so a chart with no defined centers never reaches the sacral and
     * motor tests. For example, a defined sacral without a motor-to-throat link gives GENERATOR.
     */
    fun type(def: Definition): HdType {
        if (def.definedCenters.isEmpty()) return HdType.REFLECTOR
        val sacral = def.isDefined(Center.SACRAL)
        val motorToThroat = def.throatConnectedToMotor
        return when {
            sacral && motorToThroat -> HdType.MANIFESTING_GENERATOR
            sacral -> HdType.GENERATOR
            motorToThroat -> HdType.MANIFESTOR
            else -> HdType.PROJECTOR
        }
    }

    /**
     * Branch order sets priority, and the first defined center wins. With both the solar plexus
     * and the sacral defined, the result is EMOTIONAL. LUNAR applies only when none of the six
     * listed centers is defined.
     */
    fun authority(def: Definition): Authority =
            when {
                def.isDefined(Center.SOLAR_PLEXUS) -> Authority.EMOTIONAL
                def.isDefined(Center.SACRAL) -> Authority.SACRAL
                def.isDefined(Center.SPLEEN) -> Authority.SPLENIC
                def.isDefined(Center.HEART) -> Authority.EGO
                def.isDefined(Center.G) -> Authority.SELF
                def.isDefined(Center.AJNA) -> Authority.MENTAL
                else -> Authority.LUNAR
            }

    /**
     * Центр, управляющий авторитетом (обратное [authority]); у лунного авторитета центра нет.
     */
    fun authorityCenter(a: Authority): Center? =
            when (a) {
                // The when is used as an expression, so adding an Authority value without a branch
                // here fails to compile.
                Authority.EMOTIONAL -> Center.SOLAR_PLEXUS
                Authority.SACRAL -> Center.SACRAL
                Authority.SPLENIC -> Center.SPLEEN
                Authority.EGO -> Center.HEART
                Authority.SELF -> Center.G
                Authority.MENTAL -> Center.AJNA
                Authority.LUNAR -> null
            }

    /** Профиль = линии сознательного (персональность) и бессознательного (дизайн) Солнца. */
    fun profile(sunP: Activation, sunD: Activation) = Profile(sunP.line, sunD.line)

    fun cross(sunP: Activation, sunD: Activation): Cross {
        val p = profile(sunP, sunD)
        // A profile whose angle is null is treated as a calculation error and throws
        // IllegalArgumentException.
        val angle =
                p.angle
                        ?: throw IllegalArgumentException(
                                "профиль $p не существует — ошибка расчёта, а не редкая карта"
                        )
        return Cross(
                angle,
                sunP.gate,
                Wheel.oppositeGate(sunP.gate),
                sunD.gate,
                Wheel.oppositeGate(sunD.gate)
        )
    }

    /** Стрелка по тону: 1–3 влево, 4–6 вправо. */
    fun arrow(tone: Int): Arrow {
        // For example, tone 3 gives LEFT and tone 4 gives RIGHT. A tone of 0 or 7 throws
        // IllegalArgumentException.
        require(tone in 1..6) { "тон вне диапазона: $tone" }
        return if (tone <= 3) Arrow.LEFT else Arrow.RIGHT
    }

    fun variables(activations: List<Activation>): Variables {
        // Finds the first activation for each of the group's two planets on the given side,
        // throwing if either is missing. Only the first planet's tone sets the arrow.
        fun groupOf(group: VariableGroup, side: Side): VariableArrow {
            val (p1, p2) = group.planets
            val members =
                    listOf(p1, p2).map { planet ->
                        activations.firstOrNull { it.planet == planet && it.side == side }
                                ?: error("нет активации $planet на стороне $side")
                    }
            val tone = members.first().position.tone
            return VariableArrow(group, side, arrow(tone), tone, members)
        }
        // The arguments are positional, so this order must match the Variables constructor: design
        // dependent, design independent, personality dependent, personality independent.
        return Variables(
                groupOf(VariableGroup.DEPENDENT, Side.DESIGN),
                groupOf(VariableGroup.INDEPENDENT, Side.DESIGN),
                groupOf(VariableGroup.DEPENDENT, Side.PERSONALITY),
                groupOf(VariableGroup.INDEPENDENT, Side.PERSONALITY),
        )
    }
}
