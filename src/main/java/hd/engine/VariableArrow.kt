package hd.engine

/**
 * Стрелка переменной: направление между двумя телами одной группы на одном тоне.
 */
data class VariableArrow(
    val group: VariableGroup,
    val side: Side,
    val arrow: Arrow,
    val tone: Int,
    val bodies: List<Activation>,
) {
    init {
        // leading and opposite find bodies by planet; first throws if no body matches.
        require(bodies.size == 2) { "в группе должно быть два тела, получено ${bodies.size}" }
        // All bodies must share the arrow's tone.
        require(bodies.all { it.position.tone == tone }) {
            "тона тел группы разошлись: ${bodies.map { it.position.tone }}"
        }
    }

    /** Активация первой планеты группы. */
    val leading: Activation get() = bodies.first { it.planet == group.planets.first }

    /** Активация второй планеты группы. */
    val opposite: Activation get() = bodies.first { it.planet == group.planets.second }
}
